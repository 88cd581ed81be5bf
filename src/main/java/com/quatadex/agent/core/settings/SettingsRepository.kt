/*
 * Keeps app settings as a flow alongside API keys and secrets, and every default setter goes
 * through update, which applies a transform to the current AppSettings and returns the result.
 * Channel key lookups return nothing by default, so getAllChannelApiKeys finds keys only when
 * getChannelApiKey is overridden.
 */
package com.quatadex.agent.core.settings

import com.quatadex.agent.core.security.ConfigSecrets
import kotlinx.coroutines.flow.Flow

/**
 * Settings store: the app settings flow, API keys and per-channel secrets.
 */
interface SettingsRepository : SettingsFacade {
    val settings: Flow<AppSettings>

    /** Batch lookup of channel API keys; channels without a non-blank key are skipped. */
    fun getAllChannelApiKeys(channelIds: Collection<String>): Map<String, String> =
        channelIds.mapNotNull { id -> getChannelApiKey(id)?.takeIf { it.isNotBlank() }?.let { id to it } }.toMap()

    /** Per-channel secret lookup; returns null unless overridden. */
    fun getChannelApiKey(channelId: String): String? = null
    suspend fun getCurrentSettings(): AppSettings

    suspend fun update(transform: (AppSettings) -> AppSettings): AppSettings

    suspend fun setFontSizeTier(tier: FontSizeTier): AppSettings =
        update { it.copy(fontSizeTier = tier) }

    suspend fun setThemeMode(mode: ThemeMode): AppSettings =
        update { it.copy(themeMode = mode) }

    /**
     * Delegates to setAutoReadAloud, so both setters change the same autoReadAloud field.
     */
    suspend fun setAutoReadAloudEnabled(enabled: Boolean): AppSettings = setAutoReadAloud(enabled)

    /**
     * A null path or scope is stored as an empty string, never as null.
     */
    suspend fun recordAutoBackup(timestampMillis: Long, displayPath: String?, scopeName: String?): AppSettings =
        update {
            it.copy(
                lastAutoBackupAtMillis = timestampMillis,
                lastAutoBackupPath = displayPath.orEmpty(),
                lastAutoBackupScope = scopeName.orEmpty()
            )
        }

    suspend fun setAutoReadAloud(enabled: Boolean): AppSettings =
        update { it.copy(autoReadAloud = enabled) }

    suspend fun setUseDemoModel(enabled: Boolean): AppSettings =
        update { it.copy(useDemoModel = enabled) }


    suspend fun setInboxProcessingPaused(paused: Boolean): AppSettings =
        update { it.copy(inboxProcessingPaused = paused) }

    fun getLlmApiKey(): String?
    fun setLlmApiKey(apiKey: String?)
    var iLinkBotToken: String?
    fun getWebSearchApiKey(): String?
    fun setWebSearchApiKey(apiKey: String?)

    /**
     * Does nothing by default, so the key is dropped unless an implementation overrides this.
     */
    fun setChannelApiKey(channelId: String, apiKey: String?) = Unit
    fun readSecrets(): ConfigSecrets
    fun writeSecrets(secrets: ConfigSecrets, clearMissing: Boolean = false)
}
