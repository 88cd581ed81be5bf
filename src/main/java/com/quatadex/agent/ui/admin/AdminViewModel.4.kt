package com.quatadex.agent.ui.admin

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.quatadex.agent.core.activation.ActivationMetadata
import com.quatadex.agent.core.activation.ActivationMode
import com.quatadex.agent.core.common.DispatchersProvider
import com.quatadex.agent.core.settings.ModelTier
import com.quatadex.agent.core.settings.ModelTierProfile
import com.quatadex.agent.core.settings.SettingsRepository
import com.quatadex.agent.llm.RelayCircuitBreaker
import com.quatadex.agent.llm.RelayHostSelector
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class AdminViewModel(
    private val settingsRepository: SettingsRepository,
    private val dispatchers: DispatchersProvider,
    private val circuitBreaker: RelayCircuitBreaker,
    private val hostSelector: RelayHostSelector,
) : ViewModel() {

    private val _uiState = MutableStateFlow(AdminUiState())
    private val _events = MutableSharedFlow<AdminUiEvent>()

    fun saveRelayConfig() {
        // Every step below reads this one snapshot, so edits made while the save is running are
        // not picked up.
        val state = _uiState.value

        // Explicit host inputs win; otherwise fall back to the single relay base URL
        val hosts = listOf(state.host1Input.trim(), state.host2Input.trim())
            .filter { it.isNotEmpty() }
            .ifEmpty { listOfNotNull(state.relayBaseUrl.trim().takeIf { it.isNotEmpty() }) }

        // Only the scheme is checked, case-insensitively. An empty host list passes and later
        // stores an empty relayBaseUrl.
        val invalidHost = hosts.firstOrNull { host ->
            !host.startsWith("http://", ignoreCase = true) &&
                !host.startsWith("https://", ignoreCase = true)
        }
        if (invalidHost != null) {
            // This returns before launching, so isSaving is never set and no existing settings are
            // touched.
            _uiState.update { it.copy(error = "节点地址必须以 http:// 或 https:// 开头") }
            return
        }

        viewModelScope.launch(dispatchers.io) {
            _uiState.update { it.copy(isSaving = true, message = null, error = null) }
            try {
                val asrModelId = state.asrModelId.trim().ifBlank { DEFAULT_ASR_MODEL_ID }
                val ttsModelId = state.ttsModelId.trim().ifBlank { DEFAULT_TTS_MODEL_ID }
                val ttsVoice = state.ttsVoice.trim().ifBlank { DEFAULT_TTS_VOICE }
                val imageGenModelId = state.imageGenModelId.trim().ifBlank { DEFAULT_IMAGE_GEN_MODEL }

                val routes = state.standardRoutes.map {
                    it.copy(
                        modelId = it.modelId.trim(),
                    )
                }
                val tierProfiles = mapOf(
                    ModelTier.STANDARD to ModelTierProfile(
                        tier = ModelTier.STANDARD,
                        reasoningEffort = "low",
                        routes = routes,
                    ),
                )
                // The first enabled route with a non-blank id wins. For example, routes [disabled
                // "a", enabled "", enabled "b"] give "b". With no such route, the typed main model
                // id is used.
                val modelId = routes.firstOrNull {
                    it.enabled && it.modelId.isNotBlank()
                }?.modelId ?: state.mainModelId.trim()

                // The map `+` replaces only the STANDARD profile and keeps profiles for other
                // tiers.
                settingsRepository.update { settings ->
                    val relayRouting = settings.relayRouting.copy(
                        relayBaseUrlHosts = hosts,
                        llmChannels = state.channels,
                        selectedTier = ModelTier.STANDARD,
                        tierProfiles = settings.relayRouting.tierProfiles + tierProfiles,
                        asrModelId = asrModelId,
                        ttsModelId = ttsModelId,
                        ttsVoice = ttsVoice,
                        imageGenChannelId = state.imageGenChannelId,
                        imageGenModelId = imageGenModelId,
                    )
                    settings.copy(
                        relayBaseUrl = hosts.firstOrNull().orEmpty(),
                        modelId = modelId,
                        asrModelId = asrModelId,
                        ttsModelId = ttsModelId,
                        ttsVoice = ttsVoice,
                        imageGenModelId = imageGenModelId,
                        relayRouting = relayRouting,
                        webSearchProvider = state.webSearchProvider,
                        activationMetadata = if (
                            state.apiKeyInput.isBlank() &&
                            state.channelKeyInputs.values.all { it.isBlank() } &&
                            settings.activationMetadata.mode != ActivationMode.UNCONFIGURED
                        ) {
                            // The old activation is kept only when no new key was typed and
                            // activation was already configured. Any typed key, or an UNCONFIGURED
                            // mode, replaces it with a fresh CUSTOM_API record stamped now.
                            settings.activationMetadata
                        } else {
                            ActivationMetadata(
                                mode = ActivationMode.CUSTOM_API,
                                label = "自定义 API",
                                description = "已通过隐藏管理员页配置中转站",
                                lastVerifiedAt = System.currentTimeMillis(),
                            )
                        },
                    )
                }

                // Keys are written after the settings update. If one of these writes throws, the
                // settings stay saved while the error is shown. Blank inputs leave the stored key
                // unchanged.
                if (state.apiKeyInput.isNotBlank()) {
                    settingsRepository.setLlmApiKey(state.apiKeyInput.trim())
                }
                state.channelKeyInputs.forEach { (channelId, key) ->
                    if (key.isNotBlank()) {
                        settingsRepository.setChannelApiKey(channelId, key.trim())
                    }
                }
                if (state.webSearchApiKeyInput.isNotBlank()) {
                    settingsRepository.setWebSearchApiKey(state.webSearchApiKeyInput.trim())
                }

                // Reset circuit breaker and host selector after config change
                circuitBreaker.resetAll()
                // This runs only after settings and keys are stored, so a failure earlier skips
                // the reset.
                hostSelector.reset()

                // A failing read only shows the key as absent instead of failing a save that
                // already completed.
                val hasLlmKey = runCatching {
                    !settingsRepository.getLlmApiKey().isNullOrBlank()
                }.getOrDefault(false)
                val hasWebSearchKey = runCatching {
                    !settingsRepository.getWebSearchApiKey().isNullOrBlank()
                }.getOrDefault(false)
                val savedChannelKeys = runCatching {
                    settingsRepository.getAllChannelApiKeys(
                        state.channels.map { it.id },
                    ).keys
                }.getOrDefault(emptySet())

                // Typed secrets and test results are cleared, and the flags come from what the
                // repository now holds.
                _uiState.update {
                    it.copy(
                        relayBaseUrl = hosts.firstOrNull().orEmpty(),
                        apiKeyInput = "",
                        hasLlmApiKey = hasLlmKey,
                        mainModelId = modelId,
                        channelKeyInputs = emptyMap(),
                        savedChannelKeys = savedChannelKeys,
                        standardRoutes = routes,
                        channelTestResults = emptyMap(),
                        webSearchApiKeyInput = "",
                        hasWebSearchApiKey = hasWebSearchKey,
                        message = "中转站与多渠道容灾配置已保存",
                    )
                }
                _events.emit(AdminUiEvent.ShowToast("已保存中转站配置"))
            } catch (error: Throwable) {
                val msg = error.message ?: "未知错误"
                _uiState.update {
                    it.copy(
                        error = "保存失败：$msg",
                    )
                }
            } finally {
                // This clears the saving flag on both success and failure.
                _uiState.update { it.copy(isSaving = false) }
            }
        }
    }

    companion object {
        private const val DEFAULT_ASR_MODEL_ID = "qwen-audio-3.0-asr-flash"
        private const val DEFAULT_TTS_MODEL_ID = "qwen-audio-3.0-tts-plus"
        private const val DEFAULT_TTS_VOICE = "longanhuan_v3.6"
        private const val DEFAULT_IMAGE_GEN_MODEL = "gpt-image-2.6-flare"
    }
}
