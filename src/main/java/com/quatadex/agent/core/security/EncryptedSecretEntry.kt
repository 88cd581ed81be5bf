package com.quatadex.agent.core.security

import kotlinx.serialization.Serializable

/**
 * Private to this file, so only code here can serialize these iv/ciphertext pairs.
 */
@Serializable
private data class EncryptedSecretEntry(
    val iv: String,
    val ciphertext: String,
)
