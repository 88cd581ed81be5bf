/*
 * Keeps string secrets in one JSON envelope file, with each value encrypted separately by AES-GCM
 * under a key from the provider and its entry name bound in as AAD. put reads the current entries
 * leniently, encrypts (retrying once on a rebuilt key after a permanent invalidation), merges, and
 * rewrites the whole envelope through a temp file and a move. get and remove read strictly and
 * turn parse, version and crypto failures into SecretDecryptionException. Every public operation
 * runs under one in-process lock, so each sees a whole envelope.
 */
package com.quatadex.agent.core.security

import com.quatadex.agent.core.storage.DataPaths
import java.io.File
import java.nio.charset.StandardCharsets
import java.nio.file.AtomicMoveNotSupportedException
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.security.GeneralSecurityException
import java.util.Base64
import javax.crypto.Cipher
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec
import kotlinx.serialization.json.Json

/**
 * [SecretStore] 的实现：用 [keyProvider] 提供的 AES key 做 GCM 加密，
 * 密文写到 [storageFile]（默认 `<rootDir>/secrets.enc`）。
 *
 * ## 设计决策
 *  - 单文件 envelope：整个 [SecretStoreEnvelope] 整体读/写，原子换名保证
 *    写一半不会留下损坏文件。每条 value 用 key 单独 AES-GCM 加密。
 *  - 每条密文用独立 IV（[SecretStoreEnvelope] 里 per-entry），由 Cipher 生成。
 *  - 每条加密带 AAD（Additional Authenticated Data）= 该条 [put] 时的 key 名。
 *    把 X.ciphertext 复制到 Y.entry 后，GCM tag 校验因 AAD 不符而通不过。
 *  - key 永久失效时 [put] **自动重建**：删掉旧 key 重建一遍再写，旧条目整表丢弃。
 *
 * ## 并发模型
 *  envelope 读-改-写用一把进程内锁保护。本类**没有跨进程保护**。
 *
 * ## 失败模式
 *  - key 永久失效 → [put] 自动重建；[get] 拿不到 key 时抛 [SecretDecryptionException]
 *  - envelope 解析失败 / 版本不支持 / 解密失败 → [SecretDecryptionException]
 *  - [clearAll] 清掉 key + envelope
 *
 * @param storageFile envelope 落盘路径
 * @param keyProvider 提供 AES-GCM key 的来源
 */
class AndroidKeyStoreSecretStore(
    private val storageFile: File,
    private val keyProvider: SecretKeyProvider,
) : SecretStore {

    /** 从 [DataPaths] 拿 envelope 文件路径，密钥由 [AndroidKeyStoreKeyProvider] 提供。 */
    constructor(dataPaths: DataPaths) : this(
        storageFile = File(dataPaths.rootDir, SECRETS_FILE_NAME),
        keyProvider = AndroidKeyStoreKeyProvider(),
    )

    /**
     * Guards each read-modify-write; without it two concurrent puts could read the same map, and
     * the later write would drop the other's entry.
     */
    private val lock = Any()
    /**
     * ignoreUnknownKeys lets envelopes with extra fields still decode; encodeDefaults writes
     * fields even when they equal their declared defaults.
     */
    private val json = Json { ignoreUnknownKeys = true; encodeDefaults = true }

    override fun put(key: String, value: String) {
        require(key.isNotBlank()) { "Secret key must not be blank" }
        synchronized(lock) {
            // Read before encrypting; a corrupt or wrong-version envelope comes back as an empty
            // map, so put overwrites it instead of failing.
            val current = readEnvelopeOrEmptyForWrite()
            val encrypted = encryptWithRecovery(key, value)
            // 密钥重建后旧条目已解不开，整表丢弃只留新条目。
            val entries = if (encrypted.recoveredWithNewKey) {
                mapOf(key to encrypted.entry)
            } else {
                // Adding the pair replaces any entry of the same name, so put also updates, and
                // the new IV replaces the old one.
                current + (key to encrypted.entry)
            }
            writeEnvelope(SecretStoreEnvelope(schemaVersion = SCHEMA_VERSION, entries = entries))
        }
    }

    /**
     * Null means only "not stored": a blank name, no file or no entry. An existing but unreadable
     * file, a missing key or a failed tag check throws instead.
     */
    override fun get(key: String): String? {
        if (key.isBlank()) return null
        synchronized(lock) {
            if (!storageFile.exists()) return null
            val envelope = readEnvelopeStrict()
            val entry = envelope.entries[key] ?: return null
            return try {
                // A missing key is reported as a decryption failure, not as an absent entry.
                val secret = keyProvider.getKeyOrNull() ?: throw SecretDecryptionException()
                val iv = Base64.getDecoder().decode(entry.iv)
                val ciphertext = Base64.getDecoder().decode(entry.ciphertext)
                val cipher = Cipher.getInstance(TRANSFORMATION)
                cipher.init(
                    Cipher.DECRYPT_MODE,
                    secret,
                    GCMParameterSpec(GCM_TAG_LENGTH_BITS, iv),
                )
                // The AAD must be the same name bytes used at encryption; a ciphertext copied from
                // "x" to "y" fails the tag check in doFinal and is rethrown as
                // SecretDecryptionException.
                cipher.updateAAD(key.toByteArray(StandardCharsets.UTF_8))
                val plain = cipher.doFinal(ciphertext)
                String(plain, StandardCharsets.UTF_8)
            } catch (e: SecretDecryptionException) {
                // Rethrown unchanged so the missing-key exception is not wrapped again by the
                // broader catches below.
                throw e
            } catch (e: GeneralSecurityException) {
                throw SecretDecryptionException(cause = e)
            } catch (e: IllegalArgumentException) {
                // Malformed Base64 in iv or ciphertext makes the decoder throw
                // IllegalArgumentException, which is caught here.
                throw SecretDecryptionException(cause = e)
            } catch (e: IllegalStateException) {
                throw SecretDecryptionException(cause = e)
            }
        }
    }

    override fun remove(key: String) {
        if (key.isBlank()) return
        synchronized(lock) {
            if (!storageFile.exists()) return
            // A corrupt envelope is deleted outright, which drops every entry.
            val current = try {
                readEnvelopeStrict()
            } catch (_: SecretDecryptionException) {
                // envelope 自己坏了——直接删文件保留 key（下次 put 会用干净 envelope 写）
                storageFile.delete()
                return
            }
            if (!current.entries.containsKey(key)) return
            val remaining = current.entries - key
            // Deleting the file rather than writing an empty envelope lets get return null through
            // its exists check.
            if (remaining.isEmpty()) {
                storageFile.delete()
            } else {
                writeEnvelope(SecretStoreEnvelope(schemaVersion = SCHEMA_VERSION, entries = remaining))
            }
        }
    }

    fun clearAll() {
        synchronized(lock) {
            if (storageFile.exists()) {
                storageFile.delete()
            }
            // 尽力清理；删 key 失败都吞掉。
            runCatching { keyProvider.deleteKey() }
        }
    }

    // ──────── 内部 ────────

    /**
     * 加密单条密码；若 key 永久失效，删旧 key 重建后再加一次。AAD 用 key 名绑定，防密文跨条目复制。
     */
    private fun encryptWithRecovery(key: String, value: String): EncryptResult {
        // The first attempt uses the provider's existing or new key; only a permanent invalidation
        // gets one retry, and any other GeneralSecurityException becomes
        // SecretDecryptionException.
        return try {
            val secret = keyProvider.getOrCreateKey()
            EncryptResult(encryptEntry(key, value, secret), recoveredWithNewKey = false)
        } catch (e: GeneralSecurityException) {
            if (!isPermanentKeyInvalidation(e)) throw SecretDecryptionException(cause = e)
            // A failed delete is ignored; the retry runs either way, and a second failure is
            // wrapped below.
            runCatching { keyProvider.deleteKey() }
            try {
                val secret = keyProvider.getOrCreateKey()
                EncryptResult(encryptEntry(key, value, secret), recoveredWithNewKey = true)
            } catch (recreate: GeneralSecurityException) {
                throw SecretDecryptionException(cause = recreate)
            }
        }
    }

    /**
     * 沿 cause 链按类名识别 key 永久失效；都不匹配时，key 已不存在也视为失效。
     */
    private fun isPermanentKeyInvalidation(err: Throwable): Boolean {
        // Walks the cause chain by simple class name, ignoring case, so a wrapped error still
        // matches. For example, a GeneralSecurityException whose cause is
        // UnrecoverableKeyException returns true on the second step.
        var current: Throwable? = err
        while (current != null) {
            val name = current.javaClass.simpleName
            if (
                name.contains("KeyPermanentlyInvalidated", ignoreCase = true) ||
                name.contains("UnrecoverableKey", ignoreCase = true)
            ) {
                return true
            }
            current = current.cause
        }
        // Fallback when no name matches: the error counts as invalidation only if the provider
        // reports no key. If that check throws, the result is false and the original error
        // surfaces.
        return runCatching { keyProvider.getKeyOrNull() == null }.getOrDefault(false)
    }

    /**
     * GCM 加密：AAD 用 [key] 名字节编码；IV 由 Cipher 生成；输出 Base64 IV + Base64 ciphertext。
     */
    private fun encryptEntry(
        key: String,
        value: String,
        secret: SecretKey,
    ): EncryptedSecretEntry {
        val cipher = Cipher.getInstance(TRANSFORMATION)
        // With no parameters, the cipher picks the IV itself on each call. It is read back after
        // doFinal and stored beside the ciphertext, because GCM must not reuse an IV under the
        // same key.
        cipher.init(Cipher.ENCRYPT_MODE, secret)
        // AAD has to be supplied before the plaintext is processed in doFinal.
        cipher.updateAAD(key.toByteArray(StandardCharsets.UTF_8))
        val ciphertext = cipher.doFinal(value.toByteArray(StandardCharsets.UTF_8))
        val iv = cipher.iv ?: throw SecretDecryptionException("加密初始化向量缺失")
        val encoder = Base64.getEncoder()
        return EncryptedSecretEntry(
            iv = encoder.encodeToString(iv),
            ciphertext = encoder.encodeToString(ciphertext),
        )
    }

    /**
     * 严格读 envelope：文件存在但解析失败 / version 不支持都抛 [SecretDecryptionException]。
     * 调用方决定是否对损坏 envelope 做降级（用于写路径，[readEnvelopeOrEmptyForWrite]）。
     */
    private fun readEnvelopeStrict(): SecretStoreEnvelope {
        return try {
            // Read errors, JSON errors and version mismatches all leave this method as
            // SecretDecryptionException. The first catch keeps the version error from being
            // wrapped twice.
            val text = storageFile.readText(StandardCharsets.UTF_8)
            val envelope = json.decodeFromString(SecretStoreEnvelope.serializer(), text)
            if (envelope.schemaVersion != SCHEMA_VERSION) {
                throw SecretDecryptionException(
                    "不支持的密钥存储版本: ${envelope.schemaVersion}",
                )
            }
            envelope
        } catch (e: SecretDecryptionException) {
            throw e
        } catch (e: Exception) {
            throw SecretDecryptionException(cause = e)
        }
    }

    /**
     * 写路径宽松读：envelope 损坏时按空表处理（让 [put] 能重新盖上一份干净的）。
     * 不会从损坏的 envelope 里**恢复**任何数据。
     */
    private fun readEnvelopeOrEmptyForWrite(): Map<String, EncryptedSecretEntry> {
        // A missing file means a first write, so put starts from an empty map.
        if (!storageFile.exists()) return emptyMap()
        return try {
            readEnvelopeStrict().entries
        } catch (_: SecretDecryptionException) {
            emptyMap()
        }
    }

    /**
     * 原子换名写 envelope：先写到 `<storageFile>.tmp` 同目录临时文件，`fsync` 后用
     * [Files.move] 以 [StandardCopyOption.ATOMIC_MOVE] 替换目标。任何一步失败都不会留下半截文件
     * （临时文件仍存在但 [storageFile] 内容不变）。
     */
    private fun writeEnvelope(envelope: SecretStoreEnvelope) {
        val text = json.encodeToString(SecretStoreEnvelope.serializer(), envelope)
        val parent = storageFile.parentFile
        if (parent != null && !parent.exists()) {
            parent.mkdirs()
        }
        // The temp file sits in the target's own directory, so the move stays on one filesystem,
        // where an atomic rename is possible.
        val tmp = File(parent ?: File("."), storageFile.name + ".tmp")
        tmp.outputStream().use { os ->
            os.write(text.toByteArray(StandardCharsets.UTF_8))
            os.flush()
            // Forces the bytes to storage before the rename, so the renamed file is not left empty
            // after a crash.
            os.fd.sync()
        }
        try {
            // REPLACE_EXISTING with ATOMIC_MOVE swaps in the new envelope as a single rename over
            // the old one.
            Files.move(
                tmp.toPath(),
                storageFile.toPath(),
                StandardCopyOption.REPLACE_EXISTING,
                StandardCopyOption.ATOMIC_MOVE,
            )
        } catch (_: AtomicMoveNotSupportedException) {
            // 不支持原子 move 的文件系统退化到非原子换名
            Files.move(tmp.toPath(), storageFile.toPath(), StandardCopyOption.REPLACE_EXISTING)
        }
    }

    /**
     * Carries whether a rebuilt key was used, which put checks to decide between merging and
     * replacing the map.
     */
    private data class EncryptResult(
        val entry: EncryptedSecretEntry,
        val recoveredWithNewKey: Boolean,
    )

    /**
     * SCHEMA_VERSION is written into every envelope and required on read. Changing it makes
     * existing files fail in get, and the next put discards them.
     */
    companion object {
        /** envelope 文件名（`<rootDir>/secrets.enc`）。 */
        const val SECRETS_FILE_NAME: String = "secrets.enc"

        /** envelope 顶层 schema 版本。 */
        private const val SCHEMA_VERSION: Int = 1

        /** AES-GCM 转换串。 */
        private const val TRANSFORMATION: String = "AES/GCM/NoPadding"

        /** GCM tag 长度（位）。 */
        private const val GCM_TAG_LENGTH_BITS: Int = 128
    }
}
