/*
 * Serializable export record pairing app settings with optional encrypted secrets, an
 * admin-password reset flag, schema version and export time.
 */
package com.quatadex.agent.core.security

import com.quatadex.agent.core.settings.AppSettings
import kotlinx.serialization.Serializable

/**
 * When decoding, only settings is required; absent fields take their defaults.
 */
@Serializable
data class ConfigExportDocument(
    val schemaVersion: Int = 2,
    val exportedAtMillis: Long = 0L,
    val settings: AppSettings,
    val encryptedSecrets: EncryptedSecretsPayload? = null,
    val resetAdminPassword: Boolean = false,
)
