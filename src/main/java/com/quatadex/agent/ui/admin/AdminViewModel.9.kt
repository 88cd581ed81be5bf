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

@HiltViewModel
class AdminViewModel @Inject constructor(
    private val modelCatalog: ModelCatalog,
    private val connectionManager: ConnectionManager,
    private val costManager: CostManager,
    private val usageRepository: UsageRepository,
    private val relaySelfCheckSource: RelayCapabilityStateSource,
    private val dispatchers: DispatchersProvider
) : ViewModel() {

    private val _uiState = MutableStateFlow(AdminUiState(
        claudeConfig = LlmProviderConfig(
            type = LlmProviderType.CLAUDE,
            models = modelCatalog.getAvailableModels(LlmProviderType.CLAUDE)
        ),
        compressionSettings = ContextCompressionSettings()
    ))

    fun runRelaySelfCheck() {
        // The dialog opens even when a check is already running, so a repeat tap shows progress
        // without starting a second check.
        _uiState.update { it.copy(isRelayReportDialogOpen = true) }
        if (_uiState.value.isCheckingRelay) return
        viewModelScope.launch(dispatchers.io) {
            _uiState.update {
                it.copy(
                    relaySelfCheckMessage = null,
                    errorMessage = null,
                    isCheckingRelay = true
                )
            }
            try {
                val report = relaySelfCheckSource.runSelfCheck()
                val msg = "能力自检完成：${report.supportedCapabilities.size}/6 支持，" +
                    "${report.unsupportedCapabilities.size} 不支持，" +
                    "${report.failedCapabilities.size} 失败"
                _uiState.update {
                    it.copy(
                        relaySelfCheckMessage = msg,
                        latestRelayReport = report
                    )
                }
            } catch (e: Throwable) {
                // The message was nulled at the start, so after a failure only the error shows,
                // while any earlier report stays in latestRelayReport.
                _uiState.update {
                    it.copy(errorMessage = "能力自检失败：${e.message ?: "未知错误"}")
                }
            } finally {
                // Runs on success, failure and cancellation, so the guard above never stays stuck
                // on true.
                _uiState.update { it.copy(isCheckingRelay = false) }
            }
        }
    }

    fun openRelayCheckDialog() {
        _uiState.update {
            // The source's latest report wins; the one already in state is kept only when the
            // source has none.
            val report = relaySelfCheckSource.latestReport.value ?: it.latestRelayReport
            it.copy(isRelayReportDialogOpen = true, latestRelayReport = report)
        }
    }

    fun dismissRelayCheckDialog() {
        // Only hides the dialog; the report stays, so reopening shows it again.
        _uiState.update { it.copy(isRelayReportDialogOpen = false) }
    }

    fun runWebSearchSingleProbe() {
        if (_uiState.value.isProbingWebSearch) return
        viewModelScope.launch(dispatchers.io) {
            // The previous probe result is cleared so a stale item is not shown during the new
            // probe.
            _uiState.update {
                it.copy(
                    isProbingWebSearch = true,
                    webSearchProbeItem = null,
                    errorMessage = null
                )
            }
            // There is no catch here: an exception from the probe leaves the coroutine after the
            // flag is reset, and errorMessage stays null.
            try {
                val probe = relaySelfCheckSource.probeWebSearch()
                // This writes the same message field as the full self-check, replacing its
                // summary.
                _uiState.update {
                    it.copy(
                        webSearchProbeItem = probe,
                        relaySelfCheckMessage = "联网单测（${probe.status.displayName}）：${probe.detail}"
                    )
                }
            } finally {
                _uiState.update { it.copy(isProbingWebSearch = false) }
            }
        }
    }

    fun runImageGenSingleProbe() {
        if (_uiState.value.isProbingImageGen) return
        viewModelScope.launch(dispatchers.io) {
            _uiState.update {
                it.copy(
                    isProbingImageGen = true,
                    imageGenProbeItem = null,
                    errorMessage = null
                )
            }
            try {
                val probe = relaySelfCheckSource.probeImageGen()
                _uiState.update {
                    it.copy(
                        imageGenProbeItem = probe,
                        relaySelfCheckMessage = "生图单测（${probe.status.displayName}）：${probe.detail}"
                    )
                }
            } finally {
                _uiState.update { it.copy(isProbingImageGen = false) }
            }
        }
    }

    // Clamps the token count to 60k..700k and rounds it to the nearest 10k.
    private fun snapThreshold(tokens: Int): Int =
        (tokens.coerceIn(60000, 700000) + 5000) / 10000 * 10000

    companion object
}
