package com.quatadex.agent.ui.admin

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.quatadex.agent.core.common.DispatchersProvider
import com.quatadex.agent.core.settings.RelayRoutingConfig
import com.quatadex.agent.core.settings.SettingsRepository
import com.quatadex.agent.core.settings.WebSearchProviderType
import com.quatadex.agent.llm.ChatRequestCompatAdapter
import com.quatadex.agent.llm.RelayCircuitBreaker
import com.quatadex.agent.llm.RelayHostSelector
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class AdminViewModel
    constructor(
        private val settingsRepository: SettingsRepository,
        private val dispatchers: DispatchersProvider,
        private val isDebugToolsAvailable: Boolean,
        private val circuitBreaker: RelayCircuitBreaker,
        private val hostSelector: RelayHostSelector,
        private val compatAdapter: ChatRequestCompatAdapter?,
    ) : ViewModel() {
        private val _uiState = MutableStateFlow(AdminUiState())
        private val _events = MutableSharedFlow<AdminUiEvent>()

        fun toggleRouteEnabled(index: Int, enabled: Boolean) {
            // update may run its lambda more than once under contention, so the lambda only builds
            // a new state and has no side effects.
            _uiState.update {
                val updated = it.standardRoutes.toMutableList().also { list ->
                    list.getOrNull(index)?.let { route -> list[index] = route.copy(enabled = enabled) }
                }
                it.copy(standardRoutes = updated)
            }
        }

        fun updateRouteModelId(index: Int, modelId: String) {
            _uiState.update {
                val updated = it.standardRoutes.toMutableList().also { list ->
                    list.getOrNull(index)?.let { route -> list[index] = route.copy(modelId = modelId) }
                }
                it.copy(standardRoutes = updated, errorMessage = null)
            }
        }

        fun updateRouteChannel(index: Int, channelId: String) {
            _uiState.update {
                val updated = it.standardRoutes.toMutableList().also { list ->
                    list.getOrNull(index)?.let { route -> list[index] = route.copy(channelId = channelId) }
                }
                it.copy(standardRoutes = updated)
            }
        }

        /**
         * 一键填入随想标准档中转路由方案：主/回退 Host、渠道、当前档位路由、ASR/TTS/生图配置，
         * 并将联网搜索切到随想 Grok。应用后仍需填入对应分组 Key 再保存。
         */
        fun applySuiXiangStandardPreset() {
            val preset = RelayRoutingConfig.suiXiangStandardPreset()
            _uiState.update {
                it.copy(
                    relayBaseUrl = preset.hosts[0],
                    relayFallbackBaseUrl = preset.hosts[1],
                    relayEndpointPath = preset.hosts[0],
                    relayChannels = preset.channels,
                    relayActiveProfile = preset.activeTier,
                    standardRoutes = preset.activeProfile().routes,
                    asrModelId = preset.asrModelId,
                    ttsModelId = preset.ttsModelId,
                    ttsVoice = preset.ttsVoice,
                    imageGenModelId = preset.imageGenModelId,
                    imageGenChannelId = preset.imageGenChannelId,
                    webSearchProviderType = WebSearchProviderType.SUIXIANG_GROK,
                    statusMessage = "已填入随想标准档配置（请填入对应分组 Key 后保存）",
                    errorMessage = null,
                )
            }
        }

        fun resetCircuitBreakers() {
            // Clears route breakers, host cooldowns and, when present, the adapter state together,
            // so no stale state outlives the reset.
            circuitBreaker.resetAll()
            hostSelector.reset()
            compatAdapter?.resetAll()
            // Empties the per-route status map so the screen shows no tripped routes after the
            // reset.
            _uiState.update { it.copy(standardRouteCircuitStatus = emptyMap(), statusMessage = "已重置全部线路熔断与域名冷却状态") }
            _events.tryEmit(AdminUiEvent.ShowToast("已重置全部熔断状态"))
        }

        fun updateWebSearchProvider(provider: WebSearchProviderType) {
            _uiState.update { it.copy(webSearchProviderType = provider) }
        }

        fun updateWebSearchApiKeyInput(value: String) {
            _uiState.update { it.copy(webSearchApiKeyInput = value) }
        }

        fun updateUpdateManifestUrl(value: String) {
            _uiState.update { it.copy(updateManifestUrl = value, errorMessage = null) }
        }

        /** 持久化在线更新源 URL；非空时必须以 http:// 或 https:// 开头。 */
        fun saveUpdateManifestUrl() {
            // Trimmed before both the check and the save, so the stored value never carries
            // surrounding spaces.
            val url = _uiState.value.updateManifestUrl.trim()
            if (url.isNotEmpty() && !url.startsWith("http://", ignoreCase = true) && !url.startsWith("https://", ignoreCase = true)) {
                _uiState.update { it.copy(errorMessage = "更新源 URL 必须以 http:// 或 https:// 开头") }
                return
            }
            viewModelScope.launch(dispatchers.io) {
                settingsRepository.update {
                    it.copy(updateManifestUrl = url)
                }
                // The UI state and toast follow the repository write. If the write throws, neither
                // happens.
                _uiState.update {
                    it.copy(
                        updateManifestUrl = url,
                        statusMessage = if (url.isEmpty()) "已清空更新源 URL" else "更新源 URL 已保存",
                        errorMessage = null,
                    )
                }
                _events.emit(AdminUiEvent.ShowToast("更新源设置已保存"))
            }
        }

        /** 切换离线演示模型，仅在调试工具可用时生效。 */
        fun setDemoModelEnabled(enabled: Boolean) {
            // Returns silently when debug tools are unavailable, with no status or error message.
            if (!isDebugToolsAvailable) return
            viewModelScope.launch(dispatchers.io) {
                settingsRepository.setUseDemoModel(enabled)
                _uiState.update {
                    it.copy(
                        demoModelEnabled = enabled,
                        statusMessage = if (enabled) "已开启离线演示模型" else "已关闭离线演示模型",
                        errorMessage = null,
                    )
                }
            }
        }

        fun updateSoftThresholdTokens(tokens: Int) {
            val safe = snapThreshold(tokens)
            _uiState.update { state ->
                val adjustedHard = if (state.hardThresholdTokens < safe) safe else state.hardThresholdTokens
                state.copy(softThresholdTokens = safe, hardThresholdTokens = adjustedHard)
            }
        }

        fun updateHardThresholdTokens(tokens: Int) {
            val safe = snapThreshold(tokens)
            _uiState.update { state ->
                val adjustedSoft = if (state.softThresholdTokens > safe) safe else state.softThresholdTokens
                state.copy(softThresholdTokens = adjustedSoft, hardThresholdTokens = safe)
            }
        }

}
