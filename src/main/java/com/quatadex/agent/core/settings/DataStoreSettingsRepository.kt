/*
 * Persists app settings in a Preferences DataStore and keeps API keys and tokens apart in a
 * SecretStore. Reads map the stored preferences to an AppSettings through toAppSettings, which
 * fills defaults for absent keys and falls back when stored JSON cannot be parsed. Writes go
 * through update, which reads, transforms and writes back inside one DataStore edit via writeTo.
 * Routing and activation metadata are stored as JSON strings using the shared routingJson
 * configuration, and with no routing JSON stored, the older single relay URL and model id are
 * turned into a routing config. Secret accessors call the SecretStore on every access, and a null
 * or blank value removes the entry.
 */
package com.quatadex.agent.core.settings

import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.MutablePreferences
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.intPreferencesKey
import androidx.datastore.preferences.core.longPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import com.quatadex.agent.core.activation.ActivationMetadata
import com.quatadex.agent.core.security.ConfigSecrets
import com.quatadex.agent.core.security.SecretKeys
import com.quatadex.agent.core.security.SecretStore
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.serialization.json.Json

class DataStoreSettingsRepository(
    private val dataStore: DataStore<Preferences>,
    private val secretStore: SecretStore
) : SettingsRepository {
    /**
     * Each DataStore emission is re-mapped in full, so subscribers see defaults for keys that have
     * never been written rather than nulls.
     */
    override val settings: Flow<AppSettings> = dataStore.data.map { preferences ->
        preferences.toAppSettings()
    }

    /**
     * Takes a one-off snapshot by suspending until the first emission of the settings flow.
     */
    override suspend fun getCurrentSettings(): AppSettings = settings.first()

    override suspend fun update(transform: (AppSettings) -> AppSettings): AppSettings {
        // The read, transform and write all happen inside one edit, so concurrent update calls are
        // serialized and none works from a stale copy; if transform throws, DataStore commits
        // nothing.
        val updated = dataStore.edit { preferences ->
            val current = preferences.toAppSettings()
            val next = transform(current)
            writeTo(next, preferences)
        }
        // The result is rebuilt from the committed preferences, so it reflects what was actually
        // stored after the JSON round-trip, not the object transform returned.
        return updated.toAppSettings()
    }

    /**
     * The literal secret key names here are repeated in writeSecrets, so both places must change
     * together or stored keys stop being found.
     */
    override fun getLlmApiKey(): String? = secretStore.get("llm_api_key")
    override fun setLlmApiKey(apiKey: String?) = putOrRemoveSecret("llm_api_key", apiKey)

    override fun getWebSearchApiKey(): String? = secretStore.get("web_search_api_key")
    override fun setWebSearchApiKey(apiKey: String?) = putOrRemoveSecret("web_search_api_key", apiKey)

    /**
     * Not cached: every get reads the SecretStore and every set writes or removes immediately.
     */
    override var iLinkBotToken: String?
        get() = secretStore.get("ilink_bot_token")
        set(value) = putOrRemoveSecret("ilink_bot_token", value)

    override fun getChannelApiKey(channelId: String): String? =
        secretStore.get(SecretKeys.channelApiKey(channelId))

    override fun setChannelApiKey(channelId: String, apiKey: String?) =
        putOrRemoveSecret(SecretKeys.channelApiKey(channelId), apiKey)

    /**
     * Only the ids of the default channels are looked up, so keys stored for any other channel id
     * are not included; readSecretsForChannels takes an explicit id list for that.
     */
    override fun readSecrets(): ConfigSecrets {
        val channelIds = RelayRoutingConfig.defaultChannels().map { it.id }
        return readSecretsForChannels(channelIds)
    }

    fun readSecretsForChannels(channelIds: Collection<String>): ConfigSecrets =
        ConfigSecrets(
            llmApiKey = getLlmApiKey(),
            webSearchApiKey = getWebSearchApiKey(),
            ilinkBotToken = iLinkBotToken,
            channelApiKeys = getAllChannelApiKeys(channelIds)
        )

    /**
     * For the three fixed secrets, a non-blank value overwrites and a null or blank one removes
     * the entry only when clearMissing is true, otherwise the stored value is kept. Channel keys
     * are handled per map entry, so channels absent from the map are never touched, even with
     * clearMissing.
     */
    override fun writeSecrets(secrets: ConfigSecrets, clearMissing: Boolean) {
        listOf(
            "llm_api_key" to secrets.llmApiKey,
            "web_search_api_key" to secrets.webSearchApiKey,
            "ilink_bot_token" to secrets.ilinkBotToken
        ).forEach { (key, value) ->
            if (!value.isNullOrBlank()) secretStore.put(key, value)
            else if (clearMissing) secretStore.remove(key)
        }
        secrets.channelApiKeys.forEach { (channelId, value) ->
            if (value.isNotBlank()) setChannelApiKey(channelId, value)
            else if (clearMissing) setChannelApiKey(channelId, null)
        }
    }

    private fun putOrRemoveSecret(key: String, value: String?) {
        if (value.isNullOrBlank()) secretStore.remove(key) else secretStore.put(key, value)
    }

    /**
     * The legacy URL and model id are read first because they feed the routing fallback and are
     * also reported back unchanged as relayBaseUrl and mainModelId.
     */
    private fun Preferences.toAppSettings(): AppSettings {
        val legacyRelayUrl = this[Keys.RELAY_BASE_URL].orEmpty()
        val legacyModelId = this[Keys.MAIN_MODEL_ID].orEmpty()
        // A missing key and JSON that fails to decode both lead to the legacy-derived routing; the
        // decode error is swallowed.
        val relayRouting = this[Keys.RELAY_ROUTING_JSON]?.let {
            runCatching { routingJson.decodeFromString(RelayRoutingConfig.serializer(), it) }.getOrNull()
        } ?: buildDefaultRoutingForDevice(legacyRelayUrl, legacyModelId)
        return AppSettings(
            relayBaseUrl = legacyRelayUrl,
            mainModelId = legacyModelId,
            asrModelId = this[Keys.ASR_MODEL_ID] ?: "qwen-audio-3.0-asr-flash",
            ttsModelId = this[Keys.TTS_MODEL_ID] ?: "qwen-audio-3.0-tts-plus",
            ttsVoice = this[Keys.TTS_VOICE] ?: "longanhuan_v3.6",
            imageGenModelId = this[Keys.IMAGE_GEN_MODEL_ID] ?: "gpt-image-2.6-flare",
            relayRouting = relayRouting,
            webSearchProvider = parseWebSearchProvider(this[Keys.WEB_SEARCH_PROVIDER]),
            useDemoModel = this[Keys.USE_DEMO_MODEL] ?: false,
            fontSizeTier = parseEnumOrDefault(this[Keys.FONT_SIZE_TIER], FontSizeTier.STANDARD),
            themeMode = parseEnumOrDefault(this[Keys.THEME_MODE], ThemeMode.SYSTEM),
            autoReadAloud = this[Keys.AUTO_READ_ALOUD] ?: false,
            softThresholdTokens = this[Keys.SOFT_THRESHOLD_TOKENS] ?: AppSettings.DEFAULT_SOFT_THRESHOLD_TOKENS,
            hardThresholdTokens = this[Keys.HARD_THRESHOLD_TOKENS] ?: AppSettings.DEFAULT_HARD_THRESHOLD_TOKENS,
            stage2DailyVisionImageLimit = this[Keys.STAGE2_DAILY_VISION_IMAGE_LIMIT] ?: AppSettings.DEFAULT_STAGE2_DAILY_VISION_IMAGE_LIMIT,
            stage2DailyTokenLimit = this[Keys.STAGE2_DAILY_TOKEN_LIMIT] ?: AppSettings.DEFAULT_STAGE2_DAILY_TOKEN_LIMIT,
            pdfMaxTextPages = this[Keys.PDF_MAX_TEXT_PAGES] ?: AppSettings.DEFAULT_PDF_MAX_TEXT_PAGES,
            pdfMaxVisionPages = this[Keys.PDF_MAX_VISION_PAGES] ?: AppSettings.DEFAULT_PDF_MAX_VISION_PAGES,
            inboxProcessingPaused = this[Keys.INBOX_PROCESSING_PAUSED] ?: false,
            updateManifestUrl = this[Keys.UPDATE_MANIFEST_URL] ?: "",
            activationMetadata = this[Keys.ACTIVATION_METADATA_JSON]?.let {
                // Activation metadata decodes with the same lenient Json and falls back to a
                // default ActivationMetadata when absent or unparseable.
                runCatching { routingJson.decodeFromString(ActivationMetadata.serializer(), it) }.getOrNull()
            } ?: ActivationMetadata(),
            lastAutoBackupAtMillis = this[Keys.LAST_AUTO_BACKUP_AT_MILLIS] ?: 0L,
            lastAutoBackupPath = this[Keys.LAST_AUTO_BACKUP_PATH].orEmpty(),
            lastAutoBackupScope = this[Keys.LAST_AUTO_BACKUP_SCOPE].orEmpty()
        )
    }

    /**
     * Writes every field unconditionally, so an update that changes one setting also materializes
     * defaults for every key that had been absent.
     */
    private fun writeTo(settings: AppSettings, prefs: MutablePreferences) {
        // Keep a copy of unparseable routing JSON before it gets overwritten below.
        prefs[Keys.RELAY_ROUTING_JSON]?.takeIf { it.isNotBlank() }?.let { old ->
            runCatching { routingJson.decodeFromString(RelayRoutingConfig.serializer(), old) }
                .onFailure { prefs[Keys.RELAY_ROUTING_JSON_CORRUPT_BACKUP] = old }
        }

        // The legacy URL and model id keys keep being written, so toAppSettings can still report
        // them and the fallback routing can use them.
        prefs[Keys.RELAY_BASE_URL] = settings.relayBaseUrl
        prefs[Keys.MAIN_MODEL_ID] = settings.mainModelId
        prefs[Keys.ASR_MODEL_ID] = settings.asrModelId
        prefs[Keys.TTS_MODEL_ID] = settings.ttsModelId
        prefs[Keys.TTS_VOICE] = settings.ttsVoice
        prefs[Keys.IMAGE_GEN_MODEL_ID] = settings.imageGenModelId
        // From here on the stored routing JSON is the encoded config, so the legacy fallback in
        // toAppSettings no longer applies after the first update.
        prefs[Keys.RELAY_ROUTING_JSON] =
            routingJson.encodeToString(RelayRoutingConfig.serializer(), settings.relayRouting)
        prefs[Keys.WEB_SEARCH_PROVIDER] = settings.webSearchProvider.name
        prefs[Keys.USE_DEMO_MODEL] = settings.useDemoModel
        prefs[Keys.FONT_SIZE_TIER] = settings.fontSizeTier.name
        prefs[Keys.THEME_MODE] = settings.themeMode.name
        prefs[Keys.AUTO_READ_ALOUD] = settings.autoReadAloud
        prefs[Keys.SOFT_THRESHOLD_TOKENS] = settings.softThresholdTokens
        prefs[Keys.HARD_THRESHOLD_TOKENS] = settings.hardThresholdTokens
        prefs[Keys.STAGE2_DAILY_VISION_IMAGE_LIMIT] = settings.stage2DailyVisionImageLimit
        prefs[Keys.STAGE2_DAILY_TOKEN_LIMIT] = settings.stage2DailyTokenLimit
        prefs[Keys.PDF_MAX_TEXT_PAGES] = settings.pdfMaxTextPages
        prefs[Keys.PDF_MAX_VISION_PAGES] = settings.pdfMaxVisionPages
        prefs[Keys.INBOX_PROCESSING_PAUSED] = settings.inboxProcessingPaused
        prefs[Keys.UPDATE_MANIFEST_URL] = settings.updateManifestUrl
        prefs[Keys.ACTIVATION_METADATA_JSON] =
            routingJson.encodeToString(ActivationMetadata.serializer(), settings.activationMetadata)
        prefs[Keys.LAST_AUTO_BACKUP_AT_MILLIS] = settings.lastAutoBackupAtMillis
        prefs[Keys.LAST_AUTO_BACKUP_PATH] = settings.lastAutoBackupPath
        prefs[Keys.LAST_AUTO_BACKUP_SCOPE] = settings.lastAutoBackupScope
    }

    // Builds a routing config from the legacy single relay URL and model id settings.
    private fun buildDefaultRoutingForDevice(
        legacyRelayBaseUrl: String,
        legacyMainModelId: String
    ): RelayRoutingConfig {
        // Trimmed so a whitespace-only URL counts as empty and takes the preset path at the end.
        val legacy = legacyRelayBaseUrl.trim()
        if (legacy.isNotEmpty()) {
            // The substring test sits inside the host loop, so it is only evaluated while
            // DEFAULT_DOMESTIC_HOSTS has at least one entry.
            val isSuiXiang = RelayRoutingConfig.DEFAULT_DOMESTIC_HOSTS.any {
                it.equals(legacy, ignoreCase = true) || legacy.contains("sui-xiang.", ignoreCase = true)
            }
            if (isSuiXiang) return RelayRoutingConfig.suiXiangStandardPreset()
            // A non-blank model id gives exactly one route, legacy_route_1 on the legacy channel;
            // a blank one gives an empty route list for the tier.
            val modelId = legacyMainModelId.trim()
            val models = if (modelId.isNotEmpty()) {
                listOf(
                    ChatModelRoute(
                        id = "legacy_route_1",
                        channelId = "legacy",
                        modelId = modelId
                    )
                )
            } else emptyList()
            // A single custom host with one channel, and all four service channel ids pointing to
            // that channel; only the STANDARD tier gets a profile, and it is also the active tier.
            return RelayRoutingConfig(
                hosts = listOf(legacy),
                channels = listOf(RelayChannelConfig(id = "legacy", name = "自定义中转站")),
                activeTier = ModelTier.STANDARD,
                tierProfiles = mapOf(
                    ModelTier.STANDARD to ModelTierProfile(
                        tier = ModelTier.STANDARD,
                        reasoningEffort = "low",
                        routes = models
                    )
                ),
                asrChannelId = "legacy",
                ttsChannelId = "legacy",
                imageGenChannelId = "legacy",
                webSearchChannelId = "legacy"
            )
        }
        // Reached when the legacy URL is empty after trimming.
        return RelayRoutingConfig.suiXiangStandardPreset()
    }

    /**
     * The stored value "RELAY_BUILTIN", a missing value and any name that valueOf rejects all map
     * to SUIXIANG_GROK; for example "FOO" throws inside runCatching and gets the default.
     */
    private fun parseWebSearchProvider(raw: String?): WebSearchProviderType = when (raw) {
        "RELAY_BUILTIN", null -> WebSearchProviderType.SUIXIANG_GROK
        else -> runCatching { WebSearchProviderType.valueOf(raw) }
            .getOrDefault(WebSearchProviderType.SUIXIANG_GROK)
    }

    /**
     * Matching is exact and case-sensitive: a stored "system" fails enumValueOf and yields the
     * default, while "SYSTEM" parses.
     */
    private inline fun <reified E : Enum<E>> parseEnumOrDefault(raw: String?, default: E): E =
        raw?.let {
            runCatching { enumValueOf<E>(it) }.getOrNull()
        } ?: default

    /**
     * The string names are the keys on disk; renaming one makes existing stored values unreadable
     * and they fall back to defaults.
     */
    private object Keys {
        val RELAY_BASE_URL = stringPreferencesKey("relay_base_url")
        val MAIN_MODEL_ID = stringPreferencesKey("main_model_id")
        val ASR_MODEL_ID = stringPreferencesKey("asr_model_id")
        val TTS_MODEL_ID = stringPreferencesKey("tts_model_id")
        val TTS_VOICE = stringPreferencesKey("tts_voice")
        val IMAGE_GEN_MODEL_ID = stringPreferencesKey("image_gen_model_id")
        val RELAY_ROUTING_JSON = stringPreferencesKey("relay_routing_json")
        /**
         * Holds the last routing JSON that failed to decode at write time; it is only ever
         * written, never read here.
         */
        val RELAY_ROUTING_JSON_CORRUPT_BACKUP = stringPreferencesKey("relay_routing_json_corrupt_backup")
        val WEB_SEARCH_PROVIDER = stringPreferencesKey("web_search_provider")
        val USE_DEMO_MODEL = booleanPreferencesKey("use_demo_model")
        val FONT_SIZE_TIER = stringPreferencesKey("font_size_tier")
        val THEME_MODE = stringPreferencesKey("theme_mode")
        val AUTO_READ_ALOUD = booleanPreferencesKey("auto_read_aloud")
        val SOFT_THRESHOLD_TOKENS = intPreferencesKey("soft_threshold_tokens")
        val HARD_THRESHOLD_TOKENS = intPreferencesKey("hard_threshold_tokens")
        val STAGE2_DAILY_VISION_IMAGE_LIMIT = intPreferencesKey("stage2_daily_vision_image_limit")
        val STAGE2_DAILY_TOKEN_LIMIT = intPreferencesKey("stage2_daily_token_limit")
        val PDF_MAX_TEXT_PAGES = intPreferencesKey("pdf_max_text_pages")
        val PDF_MAX_VISION_PAGES = intPreferencesKey("pdf_max_vision_pages")
        val INBOX_PROCESSING_PAUSED = booleanPreferencesKey("inbox_processing_paused")
        val UPDATE_MANIFEST_URL = stringPreferencesKey("update_manifest_url")
        val ACTIVATION_METADATA_JSON = stringPreferencesKey("activation_metadata_json")
        val LAST_AUTO_BACKUP_AT_MILLIS = longPreferencesKey("last_auto_backup_at_millis")
        val LAST_AUTO_BACKUP_PATH = stringPreferencesKey("last_auto_backup_path")
        val LAST_AUTO_BACKUP_SCOPE = stringPreferencesKey("last_auto_backup_scope")
    }

    companion object {
        const val DATASTORE_FILE_NAME = "settings.preferences_pb"
        /**
         * ignoreUnknownKeys lets stored JSON carrying fields the current classes lack still decode
         * instead of falling back; encodeDefaults writes default-valued fields explicitly into the
         * stored JSON.
         */
        private val routingJson = Json { ignoreUnknownKeys = true; encodeDefaults = true }
    }
}
