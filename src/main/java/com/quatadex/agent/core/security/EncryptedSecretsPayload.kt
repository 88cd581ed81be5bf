/*
 * Serializable record of one PBKDF2-keyed encryption: KDF name, iteration count, and Base64 salt,
 * IV and ciphertext.
 */
package com.quatadex.agent.core.security

import kotlinx.serialization.Serializable

/**
 * When decoded input omits kdf or iterations, the defaults below are used.
 */
@Serializable
data class EncryptedSecretsPayload(
    val kdf: String = "PBKDF2WithHmacSHA256",
    val iterations: Int = 210_000,
    val saltBase64: String,
    val ivBase64: String,
    val ciphertextBase64: String,
)
