package com.quatadex.agent.ui.admin

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.quatadex.agent.core.common.DispatchersProvider
import com.quatadex.agent.core.security.SecretDecryptionException
import com.quatadex.agent.core.settings.SettingsRepository
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class AdminViewModel(
    private val settingsRepository: SettingsRepository,
    private val dispatchers: DispatchersProvider,
    private val isDebugToolsAvailable: Boolean,
) : ViewModel() {

    private val _uiState = MutableStateFlow(AdminUiState())

    fun reloadFromStore() {
        viewModelScope.launch(dispatchers.io) {
            val current = settingsRepository.getCurrentSettings()
            // A decryption failure is reported as "no key" plus a message, so the rest of the
            // settings still load.
            val (hasProviderKey, providerKeyError) = try {
                !settingsRepository.getLlmApiKey().isNullOrBlank() to null
            } catch (err: SecretDecryptionException) {
                false to err.message
            }
            // The provider-key error is carried forward so it wins over this one. A failed
            // decryption shows the key as absent rather than aborting the reload.
            val (hasKey, encryptedKeyError) = try {
                (!settingsRepository.getWebSearchApiKey().isNullOrBlank()) to providerKeyError
            } catch (error: SecretDecryptionException) {
                false to (providerKeyError ?: error.message)
            }
            val relayRouting = current.relayRouting
            // Only the first decryption error is kept for display.
            val (storedChannelKeys, secretError) = try {
                settingsRepository.getAllChannelApiKeys(relayRouting.channels.map { it.id }).keys to encryptedKeyError
            } catch (error: SecretDecryptionException) {
                // When the channel keys cannot be decrypted, no channel is shown as having a
                // stored key.
                emptySet<String>() to (encryptedKeyError ?: error.message)
            }

            // copy keeps fields not listed here, such as typed key inputs and lightModelId.
            _uiState.update { prev ->
                prev.copy(
                    relayBaseUrl = current.relayBaseUrl.ifBlank { relayRouting.hosts.firstOrNull().orEmpty() },
                    hasApiKey = hasProviderKey,
                    mainModelId = current.mainModelId.ifBlank {
                        relayRouting.activeProfile().routes.firstOrNull()?.modelId.orEmpty()
                    },
                    // Routing values win; the flat settings are the fallback when a routing value is blank.
                    asrModelId = relayRouting.asrModelId.ifBlank { current.asrModelId },
                    ttsModelId = relayRouting.ttsModelId.ifBlank { current.ttsModelId },
                    ttsVoice = relayRouting.ttsVoice.ifBlank { current.ttsVoice },
                    imageGenModelId = relayRouting.imageGenModelId.ifBlank { current.imageGenModelId },
                    primaryHostInput = relayRouting.hosts.getOrNull(0) ?: "",
                    secondaryHostInput = relayRouting.hosts.getOrNull(1) ?: "",
                    channels = relayRouting.channels,
                    storedChannelKeyIds = storedChannelKeys,
                    activeTier = relayRouting.activeTier,
                    standardRoutes = relayRouting.activeProfile().routes,
                    imageGenChannelId = relayRouting.imageGenChannelId,
                    webSearchProviderInput = current.webSearchProvider,
                    hasWebSearchApiKey = hasKey,
                    showDemoToggle = isDebugToolsAvailable,
                    useDemoModelInput = isDebugToolsAvailable && current.useDemoModel,
                    softThresholdTokens = current.softThresholdTokens.coerceIn(60_000, 700_000),
                    hardThresholdTokens = current.hardThresholdTokens.coerceIn(60_000, 700_000),
                    updateManifestUrl = current.updateManifestUrl,
                    secretErrorMessage = secretError,
                    stage2DailyVisionImageLimit = current.stage2DailyVisionImageLimit,
                    stage2DailyTokenLimit = current.stage2DailyTokenLimit,
                    pdfMaxTextPages = current.pdfMaxTextPages,
                    pdfMaxVisionPages = current.pdfMaxVisionPages,
                    stage2DailyVisionImageLimitInput = current.stage2DailyVisionImageLimit.toString(),
                    stage2DailyTokenLimitInput = current.stage2DailyTokenLimit.toString(),
                    pdfMaxTextPagesInput = current.pdfMaxTextPages.toString(),
                    pdfMaxVisionPagesInput = current.pdfMaxVisionPages.toString(),
                    inboxProcessingPaused = current.inboxProcessingPaused,
                )
            }
        }
    }

    // The relay base URL and the first host input mirror each other.
    fun updateRelayBaseUrl(value: String) {
        _uiState.update { it.copy(relayBaseUrl = value, primaryHostInput = value) }
    }

    fun updateApiKeyInput(value: String) {
        _uiState.update { it.copy(apiKeyInput = value) }
    }

    fun updateMainModelId(value: String) {
        _uiState.update { it.copy(mainModelId = value) }
    }

    fun updateLightModelId(value: String) {
        _uiState.update { it.copy(lightModelId = value) }
    }

    fun updateAsrModelId(value: String) {
        _uiState.update { it.copy(asrModelId = value) }
    }

    fun updateTtsModelId(value: String) {
        _uiState.update { it.copy(ttsModelId = value) }
    }

    fun updateTtsVoice(value: String) {
        _uiState.update { it.copy(ttsVoice = value) }
    }

    fun updateImageGenModelId(value: String) {
        _uiState.update { it.copy(imageGenModelId = value) }
    }

    fun updateImageGenChannel(channelId: String) {
        _uiState.update { it.copy(imageGenChannelId = channelId) }
    }

    fun updateHostInput(index: Int, value: String) {
        _uiState.update { state ->
            if (index == 0) {
                state.copy(relayBaseUrl = value, primaryHostInput = value)
            } else {
                state.copy(secondaryHostInput = value)
            }
        }
    }

    fun updateChannelKeyInput(channelId: String, value: String) {
        _uiState.update { state ->
            state.copy(channelKeyInputs = state.channelKeyInputs + (channelId to value))
        }
    }

    fun moveRouteUp(index: Int) {
        _uiState.update { state ->
            if (index > 0 && index < state.standardRoutes.size) {
                val routes = state.standardRoutes.toMutableList()
                // Removing and reinserting one slot earlier swaps the item with its predecessor.
                // For example, [a, b, c] at index 2 becomes [a, c, b].
                routes.add(index - 1, routes.removeAt(index))
                state.copy(standardRoutes = routes)
            } else {
                state
            }
        }
    }

    fun moveRouteDown(index: Int) {
        _uiState.update { state ->
            if (index >= 0 && index < state.standardRoutes.size - 1) {
                val routes = state.standardRoutes.toMutableList()
                // After removeAt, the list is one shorter, so index + 1 is a valid insert point.
                // For example, [a, b, c] at index 0 becomes [b, a, c].
                routes.add(index + 1, routes.removeAt(index))
                state.copy(standardRoutes = routes)
            } else {
                state
            }
        }
    }
}
