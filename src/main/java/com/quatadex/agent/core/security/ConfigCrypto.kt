/*
 * Encrypts secret config data under a user passphrase and converts config export documents to and
 * from JSON. encryptString draws a fresh salt and IV, derives an AES-256 key from the passphrase
 * through the injected hasher, and encrypts with AES-GCM bound to fixed associated data, returning
 * Base64 fields in a payload. decryptString checks those fields and reverses the steps.
 * encryptSecrets and decryptSecrets add JSON encoding of ConfigSecrets around them, sharing one
 * Json instance with encodeDocument and decodeDocument, which also checks the schema version.
 */
package com.quatadex.agent.core.security

import java.security.GeneralSecurityException
import java.security.SecureRandom
import java.util.Base64

import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

import kotlinx.serialization.SerializationException
import kotlinx.serialization.json.Json

/**
 * 配置安全工具类，负责配置 JSON 的格式化、版本校验与密钥加解密。
 *
 * 提供明文到对称加密密文的转换（基于 AES/GCM + PBKDF2），以及配置 JSON 的序列化和反序列化。
 *
 * @property passwordHasher 用于密钥派生的工具类
 * @property secureRandom 安全的随机数生成器，用于 Salt 和 IV 初始化
 */
class ConfigCrypto(
    private val passwordHasher: PasswordHasher = PasswordHasher(),
    private val secureRandom: SecureRandom = SecureRandom(),
) {
    /**
     * ignoreUnknownKeys lets JSON with extra fields still decode, and encodeDefaults writes fields
     * that hold default values, so the output is complete.
     */
    private val json = Json {
        ignoreUnknownKeys = true
        encodeDefaults = true
        prettyPrint = true
    }

    /**
     * 加密明文字符串，输出基于 [EncryptedSecretsPayload] 格式的密文。
     * 加密流程为：随机生成 Salt 和 IV -> 经 PBKDF2 派生出 AES 密钥 -> 基于 AES-GCM 算法进行加密（绑定数据 CONFIG_AAD）。
     *
     * @param plaintext 待加密的敏感密钥或配置字符串
     * @param passphrase 用户输入的加密口令
     * @param iterations PBKDF2 的迭代次数
     * @return 返回包含算法信息、Salt、IV 和密文的净载荷
     */
    fun encryptString(
        plaintext: String,
        passphrase: String,
        iterations: Int = 210000,
    ): EncryptedSecretsPayload {
        if (passphrase.isBlank()) throw ConfigCryptoException("加密口令不能为空白")
        // decryptString enforces the same floor, so a payload written below it could never be read
        // back.
        if (iterations < 210000) {
            throw ConfigCryptoException("PBKDF2 迭代次数不得低于 210000")
        }

        // A new 16-byte salt on each call gives a different key even for the same passphrase.
        // decryptString rejects salts shorter than 16 bytes.
        val salt = ByteArray(16)
        secureRandom.nextBytes(salt)

        val iv = ByteArray(GCM_IV_BYTES)
        secureRandom.nextBytes(iv)

        val keyBytes = passwordHasher.deriveAes256Key(passphrase, salt, iterations)
        try {
            val cipher = Cipher.getInstance(AES_GCM_TRANSFORMATION)
            val secretKey = SecretKeySpec(keyBytes, "AES")
            cipher.init(Cipher.ENCRYPT_MODE, secretKey, GCMParameterSpec(GCM_TAG_BITS, iv))
            // Decryption must supply identical associated data or tag verification fails. Changing
            // CONFIG_AAD therefore makes every existing payload unreadable.
            cipher.updateAAD(CONFIG_AAD)

            // The JCE GCM cipher appends the 128-bit tag, so a 10-byte plaintext yields 26
            // ciphertext bytes.
            val ciphertext = cipher.doFinal(plaintext.toByteArray(Charsets.UTF_8))
            return EncryptedSecretsPayload(
                kdf = KDF_ALGORITHM,
                iterations = iterations,
                saltBase64 = Base64.getEncoder().encodeToString(salt),
                ivBase64 = Base64.getEncoder().encodeToString(iv),
                ciphertextBase64 = Base64.getEncoder().encodeToString(ciphertext),
            )
        } finally {
            // Zeroes the derived key whether encryption succeeds or throws.
            keyBytes.fill(0)
        }
    }

    /**
     * 使用用户的口令对加密载荷进行解密并校验，返回字符串形式的密钥。
     *
     * @param payload 之前生成的密文包
     * @param passphrase 解密口令
     * @return 返回解密后的明文字符串
     * @throws ConfigDecryptionException 解密失败或格式错误时抛出
     */
    fun decryptString(
        payload: EncryptedSecretsPayload,
        passphrase: String,
    ): String {
        if (passphrase.isBlank()) throw ConfigDecryptionException("解密口令不能为空")
        // The iteration count comes from the payload. A payload written with 300000 iterations is
        // therefore re-derived with 300000.
        if (payload.kdf != KDF_ALGORITHM) {
            throw ConfigDecryptionException("不支持的密钥派生算法: ${payload.kdf}")
        }
        if (payload.iterations < 210000) {
            throw ConfigDecryptionException("密钥派生迭代次数不符合安全要求")
        }

        val salt = decodeBase64OrThrow(payload.saltBase64, "salt")
        val iv = decodeBase64OrThrow(payload.ivBase64, "iv")
        val ciphertext = decodeBase64OrThrow(payload.ciphertextBase64, "ciphertext")

        // Structural checks run before the costly key derivation. A bad salt, IV or empty
        // ciphertext throws the default message.
        if (salt.size < 16 || iv.size != GCM_IV_BYTES || ciphertext.isEmpty()) {
            throw ConfigDecryptionException()
        }

        val keyBytes = passwordHasher.deriveAes256Key(passphrase, salt, payload.iterations)
        try {
            val cipher = Cipher.getInstance(AES_GCM_TRANSFORMATION)
            val secretKey = SecretKeySpec(keyBytes, "AES")
            cipher.init(Cipher.DECRYPT_MODE, secretKey, GCMParameterSpec(GCM_TAG_BITS, iv))
            cipher.updateAAD(CONFIG_AAD)

            // The GCM tag check happens here. A wrong passphrase or altered data raises a
            // GeneralSecurityException, which becomes the generic decryption error below.
            val plainBytes = cipher.doFinal(ciphertext)
            return String(plainBytes, Charsets.UTF_8)
        } catch (e: GeneralSecurityException) {
            throw ConfigDecryptionException(cause = e)
        } finally {
            keyBytes.fill(0)
        }
    }

    /**
     * 将敏感密钥对象加密为 JSON 串包。
     *
     * @param secrets 包含敏感密钥值的容器
     * @param passphrase 用户口令
     * @param iterations 迭代次数
     */
    fun encryptSecrets(
        secrets: ConfigSecrets,
        passphrase: String,
        iterations: Int = 210000,
    ): EncryptedSecretsPayload {
        val plaintext = json.encodeToString(ConfigSecrets.serializer(), secrets)
        return encryptString(plaintext, passphrase, iterations)
    }

    /**
     * 解密并解析 JSON 密文包，提供敏感密钥对象。
     *
     * @param payload 加密数据包
     * @param passphrase 解密口令
     */
    fun decryptSecrets(
        payload: EncryptedSecretsPayload,
        passphrase: String,
    ): ConfigSecrets {
        // Decryption failures pass through unchanged. Only JSON parse failures of the decrypted
        // text are wrapped here.
        val plaintext = decryptString(payload, passphrase)
        return try {
            json.decodeFromString(ConfigSecrets.serializer(), plaintext)
        } catch (e: SerializationException) {
            throw ConfigDecryptionException("解密后的密钥数据格式无效", e)
        } catch (e: IllegalArgumentException) {
            throw ConfigDecryptionException("解密后的密钥数据格式无效", e)
        }
    }

    /**
     * 将配置导出文档序列化为格式化 JSON 字符串。
     */
    fun encodeDocument(document: ConfigExportDocument): String {
        return json.encodeToString(ConfigExportDocument.serializer(), document)
    }

    /**
     * 将 JSON 文本反序列化为配置导出文档，并进行 Schema 版本兼容性校验。
     */
    fun decodeDocument(jsonText: String): ConfigExportDocument {
        if (jsonText.isBlank()) throw ConfigCryptoException("配置 JSON 为空")
        val document = try {
            json.decodeFromString(ConfigExportDocument.serializer(), jsonText)
        } catch (e: SerializationException) {
            throw ConfigCryptoException(cause = e)
        } catch (e: IllegalArgumentException) {
            throw ConfigCryptoException(cause = e)
        }

        // Only versions 1 through 2 are accepted, so 0 or 3 is rejected.
        if (document.schemaVersion !in 1..CURRENT_SCHEMA_VERSION) {
            throw ConfigCryptoException("不支持的配置版本: ${document.schemaVersion}")
        }
        return document
    }

    /**
     * A malformed Base64 string becomes a decryption error that names the field.
     */
    private fun decodeBase64OrThrow(value: String, fieldName: String): ByteArray {
        return try {
            Base64.getDecoder().decode(value)
        } catch (e: IllegalArgumentException) {
            throw ConfigDecryptionException("配置密文字段 $fieldName 格式无效", e)
        }
    }

    companion object {
        /**
         * 密钥派生算法标识。
         */
        const val KDF_ALGORITHM = "PBKDF2WithHmacSHA256"

        /**
         * AES-GCM 模式转换字符串。
         */
        private const val AES_GCM_TRANSFORMATION = "AES/GCM/NoPadding"

        /**
         * 当前配置模型支持的 Schema 版本。
         */
        const val CURRENT_SCHEMA_VERSION = 2

        private const val GCM_IV_BYTES = 12
        private const val GCM_TAG_BITS = 128
        private val CONFIG_AAD = "quatadex-config-v1".toByteArray(Charsets.UTF_8)
    }
}
