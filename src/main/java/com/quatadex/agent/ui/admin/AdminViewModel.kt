package com.quatadex.agent.ui.admin

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.quatadex.agent.core.common.DefaultDispatchersProvider
import com.quatadex.agent.core.common.DispatchersProvider
import com.quatadex.agent.core.settings.ConfigManager
import com.quatadex.agent.core.settings.SettingsRepository
import com.quatadex.agent.inbox.ilink.ILinkRawLogBuffer
import com.quatadex.agent.llm.ChatRequestCompatAdapter
import com.quatadex.agent.llm.NoOpRelayCapabilityStateSource
import com.quatadex.agent.llm.RelayCapabilityStateSource
import com.quatadex.agent.llm.RelayCircuitBreaker
import com.quatadex.agent.llm.RelayHostSelector
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

// Sets up the admin screen's state and event flows and starts the background
// collectors that keep them in step with the relay, log, inbox and settings sources.
class AdminViewModel(
    private val settingsRepository: SettingsRepository,
    private val configManager: ConfigManager,
    private val dispatchers: DispatchersProvider = DefaultDispatchersProvider(),
    private val isDebugToolsAvailable: Boolean = false,
    private val ftsRebuildTrigger: FtsRebuildTrigger = FtsRebuildTrigger.noOp,
    private val iLinkRawLogBuffer: ILinkRawLogBuffer? = null,
    private val inboxOpsDataSource: AdminInboxOpsDataSource? = null,
    private val relaySelfCheckSource: RelayCapabilityStateSource = NoOpRelayCapabilityStateSource,
    private val backupRestoreRunner: AdminBackupRestoreRunner? = null,
    private val circuitBreaker: RelayCircuitBreaker = RelayCircuitBreaker(),
    private val hostSelector: RelayHostSelector = RelayHostSelector(),
    private val compatAdapter: ChatRequestCompatAdapter? = null,
) : ViewModel() {
    companion object {
        const val MAX_THRESHOLD = 700_000
        const val MIN_THRESHOLD = 60_000
    }

    /**
     * The initial state is seeded from the report's current value so the screen has a self-check
     * report before the collector below delivers its first one.
     */
    private val _uiState = MutableStateFlow(
        AdminUiState(
            isDebugToolsAvailable = isDebugToolsAvailable,
            relaySelfCheckReport = relaySelfCheckSource.latestReport.value,
        ),
    )

    val uiState: StateFlow<AdminUiState> = _uiState.asStateFlow()

    /**
     * There is no replay, so events sent while nothing collects are lost. The extra buffer lets up
     * to 16 events queue for a slow collector before emitting has to wait.
     */
    private val _events = MutableSharedFlow<AdminUiEvent>(extraBufferCapacity = 16)
    val events: SharedFlow<AdminUiEvent> = _events.asSharedFlow()

    init {
        reloadFromStore()
        // Collect circuit breaker health snapshots for Admin UI observability.
        viewModelScope.launch {
            // Each collector gets its own coroutine because collecting a long-lived flow suspends
            // and would block the steps after it.
            circuitBreaker.healthSnapshots.collect { snapshots ->
                _uiState.update { it.copy(routeHealthSnapshots = snapshots) }
            }
        }
        // Collect relay self-check reports for Admin UI observability.
        viewModelScope.launch {
            relaySelfCheckSource.latestReport.collect { report ->
                _uiState.update { it.copy(relaySelfCheckReport = report) }
            }
        }
        // Mirror the iLink raw log buffer into UI state.
        if (iLinkRawLogBuffer != null) {
            viewModelScope.launch {
                // This runs only when a buffer is supplied; otherwise iLinkRawLogEntries keeps its
                // initial value.
                iLinkRawLogBuffer.entries().collect { entries ->
                    _uiState.update { it.copy(iLinkRawLogEntries = entries) }
                }
            }
        }
        // Observe settings for reactive UI updates
        viewModelScope.launch {
            // The settings are reduced to this map so that distinctUntilChanged drops emissions
            // where none of these fields changed. The casts below depend on the exact value types
            // put in here, so both sides must change together.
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
                                // valueOf throws on an unknown name or a name in a different case.
                                // Any such stored value falls back to POLLING, as a missing key
                                // does.
                                TelegramUpdateMode.valueOf(map["telegramUpdateMode"] as String)
                            }.getOrDefault(TelegramUpdateMode.POLLING),
                            telegramWebhookBaseUrl = map["telegramWebhookBaseUrl"] as String,
                            telegramWebhookSecretToken = map["telegramWebhookSecretToken"] as String,
                        )
                    }
                }
        }

        // Inbox ops state is only shown when a data source is supplied. Without one, those UI
        // fields keep their defaults.
        if (inboxOpsDataSource != null) {
            // This refresh runs once at once, so the screen does not wait for the first tick of
            // the polling loop.
            viewModelScope.launch { refreshInboxOpsState(inboxOpsDataSource) }
            viewModelScope.launch {
                // This loop runs until viewModelScope is cancelled when the ViewModel is cleared.
                // The cancellable delay is where it stops.
                while (true) {
                    // The first loop refresh comes 5 s after start, then every 5 s plus the time
                    // each refresh takes.
                    delay(5_000L)
                    refreshInboxOpsState(inboxOpsDataSource)
                }
            }
        }
    }

}
