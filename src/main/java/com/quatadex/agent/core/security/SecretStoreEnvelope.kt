package com.quatadex.agent.core.security

import kotlinx.serialization.Serializable

/**
 * 密钥存储的序列化结构：`schemaVersion` + entries（key → EncryptedSecretEntry）。
 */
@Serializable
data class SecretStoreEnvelope(
    val schemaVersion: Int = 1,
    val entries: Map<String, EncryptedSecretEntry> = emptyMap(),
)
