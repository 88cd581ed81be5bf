/*
 * Holds one immutable snapshot of everything the relay admin screen shows: connection and model
 * settings, per-channel keys, routing tier and health, web-search and image-generation probes,
 * token and PDF limits, inbox counters, and which dialogs are open. Being a data class, each
 * change is made by copying the state with some fields replaced. Text being edited is kept apart
 * from saved values: typed keys sit in input strings or maps, while saved keys show up only as
 * booleans or as a set of ids.
 */
package com.quatadex.agent.ui.admin

import com.quatadex.agent.core.settings.AppSettings
import com.quatadex.agent.core.settings.ChatModelRoute
import com.quatadex.agent.core.settings.ModelTier
import com.quatadex.agent.core.settings.RelayChannelConfig
import com.quatadex.agent.core.settings.RelayRoutingConfig
import com.quatadex.agent.core.settings.WebSearchProviderType
import com.quatadex.agent.inbox.ilink.ILinkRawLogEntry
import com.quatadex.agent.llm.CapabilityProbeItem
import com.quatadex.agent.llm.RelaySelfCheckReport
import com.quatadex.agent.llm.RouteHealthSnapshot

/**
 * The defaults for host1Input and host2Input read DEFAULT_DOMESTIC_HOSTS at indexes 0 and 1, so
 * building the state with those defaults throws if that list has fewer than two entries. The
 * numeric limits and their "...Input" strings are separate fields with separate defaults, so a
 * string can differ from its Int until one is updated from the other. Here channelKeyInputs maps a
 * channel id to typed text, and savedChannelKeys holds the ids that already have a saved key.
 */
data class AdminUiState(
    val relayBaseUrl: String = "",
    val apiKeyInput: String = "",
    val hasSavedApiKey: Boolean = false,
    val mainModelId: String = "",
    val lightModelId: String = "",
    val asrModelId: String = "qwen-audio-3.0-asr-flash",
    val ttsModelId: String = "qwen-audio-3.0-tts-plus",
    val ttsVoice: String = "longanhuan_v3.6",
    val imageGenModelId: String = "gpt-image-2.6-flare",
    val host1Input: String = RelayRoutingConfig.DEFAULT_DOMESTIC_HOSTS[0],
    val host2Input: String = RelayRoutingConfig.DEFAULT_DOMESTIC_HOSTS[1],
    val channels: List<RelayChannelConfig> = RelayRoutingConfig.defaultChannels(),
    val channelKeyInputs: Map<String, String> = emptyMap(),
    val savedChannelKeys: Set<String> = emptySet(),
    val activeTier: ModelTier = ModelTier.STANDARD,
    val standardRoutes: List<ChatModelRoute> = RelayRoutingConfig.defaultStandardProfile().routes,
    val routeHealthMap: Map<String, RouteHealthSnapshot> = emptyMap(),
    val imageGenChannelId: String = "gpt_image",
    val webSearchProvider: WebSearchProviderType = WebSearchProviderType.SUIXIANG_GROK,
    val webSearchApiKeyInput: String = "",
    val hasSavedWebSearchKey: Boolean = false,
    val isProbingWebSearch: Boolean = false,
    val webSearchProbeResult: CapabilityProbeItem? = null,
    val isProbingImageGen: Boolean = false,
    val imageGenProbeResult: CapabilityProbeItem? = null,
    val showDebugTools: Boolean = false,
    val useDemoModel: Boolean = false,
    val softThresholdTokens: Int = AppSettings.DEFAULT_SOFT_THRESHOLD_TOKENS,
    val hardThresholdTokens: Int = AppSettings.DEFAULT_HARD_THRESHOLD_TOKENS,
    val updateManifestUrl: String = "",
    val statusMessage: String? = null,
    val errorMessage: String? = null,
    val showExportDialog: Boolean = false,
    val showImportDialog: Boolean = false,
    val showRestoreConfirmDialog: Boolean = false,
    val exportedJsonText: String? = null,
    val dialogErrorMessage: String? = null,
    val isBusy: Boolean = false,
    val showInboxLogsDialog: Boolean = false,
    val inboxRawLogs: List<ILinkRawLogEntry> = emptyList(),
    val stage2DailyVisionImageLimit: Int = AppSettings.DEFAULT_STAGE2_DAILY_VISION_IMAGE_LIMIT,
    val stage2DailyTokenLimit: Int = AppSettings.DEFAULT_STAGE2_DAILY_TOKEN_LIMIT,
    val pdfMaxTextPages: Int = AppSettings.DEFAULT_PDF_MAX_TEXT_PAGES,
    val pdfMaxVisionPages: Int = AppSettings.DEFAULT_PDF_MAX_VISION_PAGES,
    val stage2VisionLimitInput: String = "150",
    val stage2TokenLimitInput: String = "500000",
    val pdfMaxTextPagesInput: String = "50",
    val pdfMaxVisionPagesInput: String = "5",
    val stage2VisionImagesUsedToday: Int = 0,
    val stage2TokensUsedToday: Long = 0L,
    val inboxPendingCount: Int = 0,
    val inboxNeedsClientCount: Int = 0,
    val inboxArchivedCount: Int = 0,
    val inboxFailedCount: Int = 0,
    val inboxProcessingPaused: Boolean = false,
    val failedInboxItems: List<AdminFailedInboxItemUi> = emptyList(),
    val showLargeBatchConfirmDialog: Boolean = false,
    val largeBatchPendingCount: Int = 0,
    val largeBatchPdfCount: Int = 0,
    val largeBatchConfirmReason: String? = null,
    val latestRelayReport: RelaySelfCheckReport? = null,
    val isCheckingRelay: Boolean = false,
    val showRelayCheckDialog: Boolean = false,
) {
    // The hint is rebuilt on every read from hardThresholdTokens. For example, a value of 120000
    // puts "约 120000 token" at the end of the message.
    val estimatedCostHint: String
        get() = "费用提示：按当前硬水位，长对话每条消息最高将发送约 ${hardThresholdTokens} token"
}
