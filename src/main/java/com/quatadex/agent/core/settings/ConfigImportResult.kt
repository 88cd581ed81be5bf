/*
 * Carries the outcome of a config import, including the settings applied.
 */
package com.quatadex.agent.core.settings

data class ConfigImportResult(
    val schemaVersion: Int,
    val importedSecrets: Boolean,
    val adminPasswordReset: Boolean,
    val appliedSettings: AppSettings,
)
