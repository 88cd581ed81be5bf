/*
 * Holds the app's stored settings as one immutable value that kotlinx serialization can read and
 * write. Every field has a default, so a stored form that lacks a field still decodes with that
 * default. Changes are made by copying the value, and uiPrefs bundles three display fields into a
 * view rebuilt on each read.
 */
package com.quatadex.agent.core.settings

import com.quatadex.agent.core.activation.ActivationMetadata
import kotlinx.serialization.Serializable

/**
 * Each field's type must have a serializer too, or this class does not compile.
 */
@Serializable
data class AppSettings(
    val relayBaseUrl: String = "",
    val mainModelId: String = "",
    val asrModelId: String = "qwen-audio-3.0-asr-flash",
    val ttsModelId: String = "qwen-audio-3.0-tts-plus",
    val ttsVoice: String = DEFAULT_TTS_VOICE,
    val imageGenModelId: String = "gpt-image-2.6-flare",
    val relayRouting: RelayRoutingConfig = RelayRoutingConfig.suiXiangStandardPreset(),
    val webSearchProvider: WebSearchProviderType = WebSearchProviderType.SUIXIANG_GROK,
    val useDemoModel: Boolean = false,
    val fontSizeTier: FontSizeTier = FontSizeTier.STANDARD,
    val themeMode: ThemeMode = ThemeMode.SYSTEM,
    val autoReadAloud: Boolean = false,
    val softThresholdTokens: Int = DEFAULT_SOFT_THRESHOLD_TOKENS,
    val hardThresholdTokens: Int = DEFAULT_HARD_THRESHOLD_TOKENS,
    val stage2DailyVisionImageLimit: Int = DEFAULT_STAGE2_DAILY_VISION_IMAGE_LIMIT,
    val stage2DailyTokenLimit: Int = DEFAULT_STAGE2_DAILY_TOKEN_LIMIT,
    val pdfMaxTextPages: Int = DEFAULT_PDF_MAX_TEXT_PAGES,
    val pdfMaxVisionPages: Int = DEFAULT_PDF_MAX_VISION_PAGES,
    /** 文件箱自动处理总开关；true 时暂停。 */
    val inboxProcessingPaused: Boolean = false,
    val updateManifestUrl: String = "",
    val activationMetadata: ActivationMetadata = ActivationMetadata(),
    val lastAutoBackupAtMillis: Long = 0L,
    val lastAutoBackupPath: String = "",
    val lastAutoBackupScope: String = ""
) {
    /** The display preferences that the settings screen shows; not stored on its own. */
    val uiPrefs: UiPrefs get() = UiPrefs(fontSizeTier, themeMode, autoReadAloud)

    /**
     * Not marked serializable, so it never enters the stored form; autoReadAloud appears here as
     * autoReadAloudEnabled.
     */
    data class UiPrefs(val fontSizeTier: FontSizeTier, val themeMode: ThemeMode, val autoReadAloudEnabled: Boolean)

    companion object {
        const val DEFAULT_TTS_VOICE = "longanhuan_v3.6"
        // The default soft threshold sits 20,000 tokens below the hard one.
        const val DEFAULT_SOFT_THRESHOLD_TOKENS = 60_000
        const val DEFAULT_HARD_THRESHOLD_TOKENS = 80_000
        // Text extraction defaults to ten times as many pages as vision, 50 against 5.
        const val DEFAULT_PDF_MAX_TEXT_PAGES = 50
        const val DEFAULT_PDF_MAX_VISION_PAGES = 5
        const val DEFAULT_STAGE2_DAILY_VISION_IMAGE_LIMIT = 150
        const val DEFAULT_STAGE2_DAILY_TOKEN_LIMIT = 500_000
    }
}
