/*
 * Hashes and verifies passwords with PBKDF2-HMAC-SHA256, and derives 256-bit AES keys from
 * passphrases. hash draws a fresh salt, derives a key and joins prefix, iteration count, Base64
 * salt and Base64 key with "$". verify parses that string back, re-derives using the stored salt,
 * iterations and key length, and compares the results. Every path goes through deriveKeyBytes,
 * which wipes the char array it receives, so each caller passes it a new toCharArray copy.
 */
package com.quatadex.agent.core.security

import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Base64
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.PBEKeySpec

class PasswordHasher(
    private val secureRandom: SecureRandom = SecureRandom(),
) {
    fun hash(
        password: String,
        iterations: Int = DEFAULT_ITERATIONS,
    ): String {
        require(password.isNotBlank()) { "密码不能为空白" }
        require(iterations >= MIN_ITERATIONS) { "PBKDF2 迭代次数不得低于 $MIN_ITERATIONS" }

        // A new random salt on every call means hashing the same password twice gives different
        // strings.
        val salt = ByteArray(SALT_BYTES).apply(secureRandom::nextBytes)
        val chars = password.toCharArray()
        val derivedKey = deriveKeyBytes(chars, salt, iterations, KEY_LENGTH_BITS)
        return try {
            val encoder = Base64.getEncoder()
            // Example shape: "pbkdf2_sha256$210000$<salt>$<key>". A 16-byte salt encodes to 24
            // chars and a 32-byte key to 44. The standard Base64 alphabet has no '$', so
            // parseEncodedHash can split on it without ambiguity.
            listOf(
                FORMAT_PREFIX,
                iterations.toString(),
                encoder.encodeToString(salt),
                encoder.encodeToString(derivedKey),
            ).joinToString(separator = "$")
        } finally {
            // The raw key bytes are zeroed once they have been encoded into the result string.
            derivedKey.fill(0)
        }
    }

    fun verify(
        password: String,
        encodedHash: String,
    ): Boolean {
        // Unlike hash, an empty password returns false instead of throwing.
        if (password.isEmpty()) return false
        val parsed = parseEncodedHash(encodedHash) ?: return false
        val expected = parsed.hash
        val chars = password.toCharArray()
        // The key length comes from the stored hash, so a 32-byte stored hash means 256 bits are
        // derived.
        val actual = deriveKeyBytes(chars, parsed.salt, parsed.iterations, expected.size * Byte.SIZE_BITS)
        return try {
            // isEqual's running time does not depend on where the arrays first differ.
            MessageDigest.isEqual(expected, actual)
        } finally {
            actual.fill(0)
        }
    }

    fun isValidEncodedHash(encodedHash: String): Boolean = parseEncodedHash(encodedHash) != null

    /**
     * 用 PBKDF2-SHA256 从口令派生 256 位 AES 密钥。
     */
    internal fun deriveAes256Key(
        passphrase: String,
        salt: ByteArray,
        iterations: Int,
    ): ByteArray {
        require(passphrase.isNotBlank()) { "口令不能为空白" }
        require(salt.size >= SALT_BYTES) { "盐长度不得小于 $SALT_BYTES 字节" }
        require(iterations >= MIN_ITERATIONS) { "PBKDF2 迭代次数不得低于 $MIN_ITERATIONS" }

        val chars = passphrase.toCharArray()
        return deriveKeyBytes(chars, salt, iterations, KEY_LENGTH_BITS)
    }

    private fun deriveKeyBytes(
        password: CharArray,
        salt: ByteArray,
        iterations: Int,
        keyLengthBits: Int,
    ): ByteArray {
        val spec = PBEKeySpec(password, salt, iterations, keyLengthBits)
        return try {
            SecretKeyFactory
                .getInstance(PBKDF2_ALGORITHM)
                .generateSecret(spec)
                .encoded
        } finally {
            // Clears the spec's internal copy of the password, then the caller's char array.
            spec.clearPassword()
            password.fill('\u0000')
        }
    }

    /**
     * Returns null instead of throwing for any malformed input: wrong part count or prefix,
     * non-numeric or too-low iterations, bad Base64, short salt, or empty hash.
     */
    private fun parseEncodedHash(encodedHash: String): ParsedHash? {
        if (encodedHash.isBlank()) return null
        val parts = encodedHash.split('$')
        if (parts.size != 4 || parts[0] != FORMAT_PREFIX) return null
        val iterations = parts[1].toIntOrNull() ?: return null
        if (iterations < MIN_ITERATIONS) return null
        val (salt, hash) =
            try {
                val decoder = Base64.getDecoder()
                decoder.decode(parts[2]) to decoder.decode(parts[3])
            } catch (_: IllegalArgumentException) {
                return null
            }
        if (salt.size < SALT_BYTES || hash.isEmpty()) return null
        return ParsedHash(iterations = iterations, salt = salt, hash = hash)
    }

    private data class ParsedHash(
        val iterations: Int,
        val salt: ByteArray,
        val hash: ByteArray,
    )

    companion object {
        const val FORMAT_PREFIX = "pbkdf2_sha256"
        const val PBKDF2_ALGORITHM = "PBKDF2WithHmacSHA256"
        /**
         * This minimum is enforced by hash, deriveAes256Key and parsing, so stored hashes with
         * fewer iterations fail verify.
         */
        const val MIN_ITERATIONS = 210_000
        const val DEFAULT_ITERATIONS = MIN_ITERATIONS
        const val SALT_BYTES = 16
        const val KEY_LENGTH_BITS = 256
    }
}
