package com.quatadex.agent.core.security

import kotlinx.serialization.Serializable

/**
 * One encrypted secret in a [SecretStoreEnvelope]: Base64 IV and ciphertext.
 */
@Serializable
data class EncryptedSecretEntry(
    val iv: String,
    val ciphertext: String,
)
