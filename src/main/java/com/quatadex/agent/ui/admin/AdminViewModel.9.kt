/*
 * Mirrors persisted agent settings into the admin screen's UI state. The view model owns one
 * MutableStateFlow of AdminUiState, seeded with a Claude provider config and default compression
 * settings. On creation it starts a coroutine that collects the settings flow and flattens each
 * emission into a string-keyed map. It drops repeated maps, then copies the values into the state
 * as editable text, enums and booleans. Updates go through update on the state flow, so each is an
 * atomic copy of the current state.
 */
package com.quatadex.agent.ui.admin

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.quatadex.agent.core.common.DispatchersProvider
import com.quatadex.agent.llm.RelayCapabilityStateSource
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlin.ranges.coerceIn

/**
 * Hilt builds this view model and injects every constructor dependency.
 */
@HiltViewModel
class AdminViewModel @Inject constructor(
    private val modelCatalog: ModelCatalog,
    private val connectionManager: ConnectionManager,
    private val costManager: CostManager,
    private val usageRepository: UsageRepository,
    private val relaySelfCheckSource: RelayCapabilityStateSource,
    private val dispatchers: DispatchersProvider
) : ViewModel() {

    /**
     * The model list is read from modelCatalog once, when the view model is built, so later
     * catalog changes do not reach this initial config.
     */
    private val _uiState = MutableStateFlow(AdminUiState(
        claudeConfig = LlmProviderConfig(
            type = LlmProviderType.CLAUDE,
            models = modelCatalog.getAvailableModels(LlmProviderType.CLAUDE)
        ),
        compressionSettings = ContextCompressionSettings()
    ))

    /**
     * The collection below runs until viewModelScope is cancelled, which happens when the view
     * model is cleared.
     */
    init {
        // Observe settings for reactive UI updates
        viewModelScope.launch {
            // Nullable strings become "" here so the later `as String` casts succeed, while both
            // channel-enabled flags stay nullable and are cast to String?. A flag counts as
            // enabled only if it equals "true" ignoring case: "TRUE" gives true, while "yes" or
            // null gives false. distinctUntilChanged compares maps by their entries, so an
            // emission whose listed fields all match the previous one is skipped, even if other
            // settings changed. Integers are turned into text, so 80 becomes "80", and a blank
            // iLink base URL keeps the URL already in the state.
            settingsRepository.settings
                .map { settings ->
                    mapOf(
                        "initialWarningThreshold" to settings.initialWarningThreshold,
                        "secondaryWarningThreshold" to settings.secondaryWarningThreshold,
                        "naggingInterval" to settings.naggingInterval,
                        "autoFreezeThreshold" to settings.autoFreezeThreshold,
                        "summarizationThreshold" to settings.summarizationThreshold,
                        "summarizationTargetMessageCount" to settings.summarizationTargetMessageCount,
                        "ilinkAccount" to (settings.ilinkAccount ?: ""),
                        "ilinkBaseUrl" to (settings.ilinkBaseUrl ?: ""),
                        "ilinkPollMode" to (settings.ilinkPollMode?.name ?: ""),
                        "ilinkToolCapabilityMode" to (settings.ilinkToolCapabilityMode?.name ?: ""),
                        "inboxChannelEnabled" to settings.settingsMap["inbox.channel.enabled"],
                        "inboxPollingIntervalMs" to (settings.settingsMap["inbox.polling.intervalMs"] ?: ""),
                        "telegramChannelEnabled" to settings.settingsMap["telegram.channel.enabled"],
                        "telegramBotToken" to (settings.settingsMap["telegram.botToken"] ?: ""),
                        "telegramUpdateMode" to (
                            settings.settingsMap["telegram.updateMode"]
                                ?: TelegramUpdateMode.POLLING.name
                            ),
                        "telegramWebhookBaseUrl" to (settings.settingsMap["telegram.webhookBaseUrl"] ?: ""),
                        "telegramWebhookSecretToken" to (settings.settingsMap["telegram.webhookSecretToken"] ?: ""),
                    )
                }
                .distinctUntilChanged()
                .collect { map ->
                    _uiState.update { state ->
                        state.copy(
                            initialWarningThreshold = (map["initialWarningThreshold"] as Int).toString(),
                            secondaryWarningThreshold = (map["secondaryWarningThreshold"] as Int).toString(),
                            naggingInterval = (map["naggingInterval"] as Int).toString(),
                            autoFreezeThreshold = (map["autoFreezeThreshold"] as Int).toString(),
                            summarizationThreshold = (map["summarizationThreshold"] as Int).toString(),
                            summarizationTargetMessageCount = (map["summarizationTargetMessageCount"] as Int).toString(),
                            iLinkAccount = map["ilinkAccount"] as String,
                            iLinkBaseUrl = (map["ilinkBaseUrl"] as String).ifBlank { state.iLinkBaseUrl },
                            iLinkPollMode = IlinkPollMode.fromPersistedValue(map["ilinkPollMode"] as String?),
                            iLinkToolCapabilityMode = IlinkToolCapabilityMode.fromPersistedValue(
                                map["ilinkToolCapabilityMode"] as String?
                            ),
                            inboxChannelEnabled = (map["inboxChannelEnabled"] as String?)
                                ?.equals("true", ignoreCase = true) == true,
                            inboxPollingIntervalMs = map["inboxPollingIntervalMs"] as String,
                            telegramChannelEnabled = (map["telegramChannelEnabled"] as String?)
                                ?.equals("true", ignoreCase = true) == true,
                            telegramBotToken = map["telegramBotToken"] as String,
                            telegramUpdateMode = runCatching {
                                // valueOf is case-sensitive and throws on an unknown name, so
                                // runCatching turns a stored "webhook" or any other unmatched
                                // value into POLLING.
                                TelegramUpdateMode.valueOf(map["telegramUpdateMode"] as String)
                            }.getOrDefault(TelegramUpdateMode.POLLING),
                            telegramWebhookBaseUrl = map["telegramWebhookBaseUrl"] as String,
                            telegramWebhookSecretToken = map["telegramWebhookSecretToken"] as String,
                        )
                    }
                }
        }

    }

    /**
     * Empty companion object with no members.
     */
    companion object
}
