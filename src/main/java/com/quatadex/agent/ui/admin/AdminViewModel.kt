/*
 * Backs the admin settings screen. It keeps one immutable AdminUiState in a StateFlow, and every
 * input handler rewrites it through copy(), while toasts and clipboard requests go out separately
 * as AdminUiEvent values on a SharedFlow. Save, import, export, restore, rebuild and probe actions
 * take the current state, do their repository or source work on the IO dispatcher inside
 * viewModelScope, and write results or error text back into the state. reloadFromStore does the
 * reverse: it maps persisted settings and stored-secret presence into the editable fields, and it
 * runs again after a successful import. Restore, index rebuild and Stage 2 runs refuse to start
 * while the shared isBusy flag is set, and the relay check and the two probes use their own flags;
 * optional collaborators left null or no-op turn their features into no-ops or placeholder toasts.
 */
package com.quatadex.agent.ui.admin

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.quatadex.agent.core.common.DefaultDispatchersProvider
import com.quatadex.agent.core.activation.ActivationMetadata
import com.quatadex.agent.core.activation.ActivationMode
import com.quatadex.agent.core.common.DispatchersProvider
import com.quatadex.agent.core.security.SecretDecryptionException
import com.quatadex.agent.core.settings.ConfigExportOptions
import com.quatadex.agent.core.settings.ConfigManager
import com.quatadex.agent.core.settings.ModelTier
import com.quatadex.agent.core.settings.ModelTierProfile
import com.quatadex.agent.core.settings.RelayRoutingConfig
import com.quatadex.agent.core.settings.SettingsRepository
import com.quatadex.agent.core.settings.WebSearchProviderType
import com.quatadex.agent.inbox.ilink.ILinkRawLogBuffer
import com.quatadex.agent.llm.ChatRequestCompatAdapter
import com.quatadex.agent.llm.NoOpRelayCapabilityStateSource
import com.quatadex.agent.llm.RelayCapabilityStateSource
import com.quatadex.agent.llm.RelayCircuitBreaker
import com.quatadex.agent.llm.RelayHostSelector
import com.quatadex.agent.inbox.stage2.Stage2RunSummary
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import java.io.InputStream

// Sets up the admin screen's state and event flows and starts the background
// collectors that keep them in step with the relay, log, inbox and settings sources.
class AdminViewModel internal constructor(
    internal val settingsRepository: SettingsRepository,
    private val configManager: ConfigManager,
    private val dispatchers: DispatchersProvider = DefaultDispatchersProvider(),
    private val isDebugToolsAvailable: Boolean = false,
    private val ftsRebuildTrigger: FtsRebuildTrigger = FtsRebuildTrigger.NoOp,
    private val iLinkRawLogBuffer: ILinkRawLogBuffer? = null,
    private val inboxOpsDataSource: AdminInboxOpsDataSource? = null,
    private val relaySelfCheckSource: RelayCapabilityStateSource = NoOpRelayCapabilityStateSource,
    private val backupRestoreRunner: AdminBackupRestoreRunner? = null,
    private val circuitBreaker: RelayCircuitBreaker = RelayCircuitBreaker(),
    private val hostSelector: RelayHostSelector = RelayHostSelector(),
    private val compatAdapter: ChatRequestCompatAdapter? = null,
) : ViewModel() {
    /**
     * The threshold bounds are token counts, applied both when loading and when snapping edits.
     * The default model ids and voice fill blank fields only at save time in saveRelayConfig. The
     * two messages are the fixed results of buildStage2SummaryMessage for a run stopped by auth
     * pause or by budget.
     */
    companion object {
        const val MAX_THRESHOLD = 700_000
        const val MIN_THRESHOLD = 60_000
        private const val DEFAULT_ASR_MODEL_ID = "qwen-audio-3.0-asr-flash"
        private const val DEFAULT_TTS_MODEL_ID = "qwen-audio-3.0-tts-plus"
        private const val DEFAULT_TTS_VOICE = "longanhuan_v3.6"
        private const val DEFAULT_IMAGE_GEN_MODEL = "gpt-image-2.6-flare"
        private const val AUTO_PAUSED_MESSAGE = "中转站认证/余额异常，已自动暂停后台整理"
        private const val BUDGET_BLOCKED_MESSAGE = "已达今日 Stage 2 预算上限，将于次日 00:00 自动恢复"
    }

    /**
     * Seeds the state with the debug flag and whatever report the self-check source already holds,
     * so the first frame shows that report before the collector below delivers anything; every
     * other field keeps AdminUiState's defaults until reloadFromStore finishes.
     */
    internal val _uiState = MutableStateFlow(
        AdminUiState(
            showDebugTools = isDebugToolsAvailable,
            latestRelayReport = relaySelfCheckSource.latestReport.value,
        ),
    )

    val uiState: StateFlow<AdminUiState> = _uiState.asStateFlow()

    /**
     * No replay is configured, so an event emitted while nothing collects is never delivered to a
     * later collector. The 16 extra slots let non-suspending callers use tryEmit while a slow
     * collector catches up; once they are full, tryEmit returns false and the event is dropped.
     */
    internal val _events = MutableSharedFlow<AdminUiEvent>(extraBufferCapacity = 16)
    internal val events: SharedFlow<AdminUiEvent> = _events.asSharedFlow()

    init {
        // Loading starts before the collectors are launched, but each runs in its own coroutine,
        // so their writes may land in any order; all of them go through update with copy, so none
        // overwrites another's fields.
        reloadFromStore()
        // Collect circuit breaker health snapshots for Admin UI observability.
        viewModelScope.launch {
            // Each snapshot replaces routeHealthMap wholesale, so the empty map set by
            // resetCircuitBreakers lasts only until the breaker publishes again.
            circuitBreaker.healthSnapshots.collect { snapshots ->
                _uiState.update { it.copy(routeHealthMap = snapshots) }
            }
        }
        // Collect relay self-check reports for Admin UI observability.
        viewModelScope.launch {
            // Every report the source publishes replaces latestRelayReport, including reports
            // produced by runRelaySelfCheck below.
            relaySelfCheckSource.latestReport.collect { report ->
                _uiState.update { it.copy(latestRelayReport = report) }
            }
        }
        // Mirror the iLink raw log buffer into UI state.
        if (iLinkRawLogBuffer != null) {
            viewModelScope.launch {
                // This runs only when a buffer is supplied; otherwise inboxRawLogs keeps its
                // initial value.
                iLinkRawLogBuffer.entriesFlow.collect { entries ->
                    _uiState.update { it.copy(inboxRawLogs = entries) }
                }
            }
        }
        // Two coroutines are launched: one refreshes immediately, the other delays first and then
        // repeats, giving refreshes at start, about 5 s, 10 s and so on. The loop ends only when
        // viewModelScope is cancelled, since delay is cancellable.
        if (inboxOpsDataSource != null) {
            viewModelScope.launch { refreshInboxOpsState(inboxOpsDataSource) }
            viewModelScope.launch {
                while (true) {
                    delay(5_000L)
                    refreshInboxOpsState(inboxOpsDataSource)
                }
            }
        }
    }

    /** One refresh of the inbox counters, failed items and today's Stage 2 usage. */
    private suspend fun refreshInboxOpsState(ops: AdminInboxOpsDataSource) {
        // first() takes only the current value of each flow, so every call is a one-shot snapshot
        // rather than a subscription. The failed-items snapshot is handed to FailedItemsCollector
        // and the usage snapshot to TodayUsageCollector, both built around this view model, in
        // that order.
        FailedItemsCollector(this).emit(ops.observeAllItems().first())
        TodayUsageCollector(this).emit(ops.observeTodayUsage().first())
    }

    fun reloadFromStore() {
        // Runs on the IO dispatcher, and every call launches a fresh load, so back-to-back calls
        // each write a full set of fields and the last to finish wins.
        viewModelScope.launch(dispatchers.io) {
            val current = settingsRepository.getCurrentSettings()
            // A decryption failure on the provider key does not abort the load. The key is
            // reported as absent, and the exception message becomes the first candidate error.
            val (hasProviderKey, providerKeyError) = try {
                !settingsRepository.getLlmApiKey().isNullOrBlank() to null
            } catch (err: SecretDecryptionException) {
                false to err.message
            }
            // The pair's second element threads the error along. With no provider error and a
            // failing web search key, the web search message becomes the error; when both fail,
            // the provider message is kept.
            val (hasKey, encryptedKeyError) = try {
                (!settingsRepository.getWebSearchApiKey().isNullOrBlank()) to providerKeyError
            } catch (error: SecretDecryptionException) {
                false to (providerKeyError ?: error.message)
            }
            val relayRouting = current.relayRouting
            // Only the first decryption error is kept for display.
            val (storedChannelKeys, secretError) = try {
                // Only the channel ids that getAllChannelApiKeys returns are kept, as the set of
                // channels with a stored key; the key values never enter UI state.
                settingsRepository.getAllChannelApiKeys(relayRouting.channels.map { it.id }).keys to encryptedKeyError
            } catch (error: SecretDecryptionException) {
                emptySet<String>() to (encryptedKeyError ?: error.message)
            }

            // Empty fields fall back in order. An empty relayBaseUrl takes the first routing host,
            // and an empty mainModelId takes the first route of the active profile, or empty when
            // there is none. Thresholds are clamped here but not rounded, so a stored 123_456
            // loads unchanged while 900_000 loads as 700_000. The demo toggle is always false when
            // debug tools are unavailable.
            _uiState.update { prev ->
                prev.copy(
                    relayBaseUrl = current.relayBaseUrl.ifBlank { relayRouting.hosts.firstOrNull().orEmpty() },
                    hasSavedApiKey = hasProviderKey,
                    mainModelId = current.mainModelId.ifBlank {
                        relayRouting.activeProfile().routes.firstOrNull()?.modelId.orEmpty()
                    },
                    // Routing values win; the flat settings are the fallback when a routing value is blank.
                    asrModelId = relayRouting.asrModelId.ifBlank { current.asrModelId },
                    ttsModelId = relayRouting.ttsModelId.ifBlank { current.ttsModelId },
                    ttsVoice = relayRouting.ttsVoice.ifBlank { current.ttsVoice },
                    imageGenModelId = relayRouting.imageGenModelId.ifBlank { current.imageGenModelId },
                    host1Input = relayRouting.hosts.getOrNull(0) ?: "",
                    host2Input = relayRouting.hosts.getOrNull(1) ?: "",
                    channels = relayRouting.channels,
                    savedChannelKeys = storedChannelKeys,
                    activeTier = relayRouting.activeTier,
                    standardRoutes = relayRouting.activeProfile().routes,
                    imageGenChannelId = relayRouting.imageGenChannelId,
                    webSearchProvider = current.webSearchProvider,
                    hasSavedWebSearchKey = hasKey,
                    showDebugTools = isDebugToolsAvailable,
                    useDemoModel = isDebugToolsAvailable && current.useDemoModel,
                    softThresholdTokens = current.softThresholdTokens.coerceIn(MIN_THRESHOLD, MAX_THRESHOLD),
                    hardThresholdTokens = current.hardThresholdTokens.coerceIn(MIN_THRESHOLD, MAX_THRESHOLD),
                    updateManifestUrl = current.updateManifestUrl,
                    errorMessage = secretError,
                    stage2DailyVisionImageLimit = current.stage2DailyVisionImageLimit,
                    stage2DailyTokenLimit = current.stage2DailyTokenLimit,
                    pdfMaxTextPages = current.pdfMaxTextPages,
                    pdfMaxVisionPages = current.pdfMaxVisionPages,
                    stage2VisionLimitInput = current.stage2DailyVisionImageLimit.toString(),
                    stage2TokenLimitInput = current.stage2DailyTokenLimit.toString(),
                    pdfMaxTextPagesInput = current.pdfMaxTextPages.toString(),
                    pdfMaxVisionPagesInput = current.pdfMaxVisionPages.toString(),
                    inboxProcessingPaused = current.inboxProcessingPaused,
                )
            }
        }
    }

    // The relay base URL and the first host input mirror each other.
    fun updateRelayBaseUrl(value: String) {
        _uiState.update { it.copy(relayBaseUrl = value, host1Input = value) }
    }

    fun updateApiKeyInput(value: String) {
        // Holds the typed key only until saveRelayConfig stores it and clears this field; a blank
        // value leaves the stored key unchanged on save.
        _uiState.update { it.copy(apiKeyInput = value) }
    }

    fun updateMainModelId(value: String) {
        // Used on save only when no enabled route has a non-blank model id.
        _uiState.update { it.copy(mainModelId = value) }
    }

    fun updateLightModelId(value: String) {
        _uiState.update { it.copy(lightModelId = value) }
    }

    fun updateAsrModelId(value: String) {
        // Blank model or voice values in these fields are replaced by the companion defaults when
        // saveRelayConfig runs, and the resolved values are what gets stored.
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
        // Saved as the relay routing's imageGenChannelId on the next saveRelayConfig.
        _uiState.update { it.copy(imageGenChannelId = channelId) }
    }

    fun updateHostInput(index: Int, value: String) {
        // Index 0 edits the primary host and keeps relayBaseUrl equal to it. Any other index
        // writes the second host, not only index 1.
        _uiState.update { state ->
            if (index == 0) {
                state.copy(relayBaseUrl = value, host1Input = value)
            } else {
                state.copy(host2Input = value)
            }
        }
    }

    fun updateChannelKeyInput(channelId: String, value: String) {
        // Map addition replaces an earlier entry for the same channel id. Entries stay until a
        // successful save clears the whole map.
        _uiState.update { state ->
            state.copy(channelKeyInputs = state.channelKeyInputs + (channelId to value))
        }
    }

    fun moveRouteUp(index: Int) {
        // Swaps a route with the one before it by removing and reinserting. For routes [a, b, c]
        // and index 2, c is removed and inserted at 1, giving [a, c, b]. Index 0, or an index past
        // the end, leaves the state as it is.
        _uiState.update { state ->
            if (index > 0 && index < state.standardRoutes.size) {
                val routes = state.standardRoutes.toMutableList()
                routes.add(index - 1, routes.removeAt(index))
                state.copy(standardRoutes = routes)
            } else {
                state
            }
        }
    }

    fun moveRouteDown(index: Int) {
        // Mirror of moveRouteUp: index 0 on [a, b, c] gives [b, a, c]. The last index and anything
        // out of range are ignored. On an empty list, size - 1 is -1, so no index passes.
        _uiState.update { state ->
            if (index >= 0 && index < state.standardRoutes.size - 1) {
                val routes = state.standardRoutes.toMutableList()
                routes.add(index + 1, routes.removeAt(index))
                state.copy(standardRoutes = routes)
            } else {
                state
            }
        }
    }

    fun toggleRouteEnabled(index: Int, enabled: Boolean) {
        // An out-of-range index leaves the copied list equal to the old one. The order of
        // standardRoutes is the order saved into the STANDARD tier profile.
        _uiState.update {
            val updated = it.standardRoutes.toMutableList().also { list ->
                list.getOrNull(index)?.let { route -> list[index] = route.copy(enabled = enabled) }
            }
            it.copy(standardRoutes = updated)
        }
    }

    fun updateRouteModelId(index: Int, modelId: String) {
        // Unlike the other route edits, this also clears errorMessage, so an earlier error
        // disappears once a model id is edited.
        _uiState.update {
            val updated = it.standardRoutes.toMutableList().also { list ->
                list.getOrNull(index)?.let { route -> list[index] = route.copy(modelId = modelId) }
            }
            it.copy(standardRoutes = updated, errorMessage = null)
        }
    }

    fun updateRouteChannel(index: Int, channelId: String) {
        // The channel id is not checked against the channel list here and is saved as passed.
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
        // The preset only fills the editable state; nothing is written to the repository until
        // saveRelayConfig. hosts[0] and hosts[1] are read directly, so the preset must define at
        // least two hosts.
        val preset = RelayRoutingConfig.suiXiangStandardPreset()
        // The route list comes from the preset's active profile and replaces any reordering made
        // on screen. Channel key inputs and saved-key flags are left as they were.
        _uiState.update {
            it.copy(
                relayBaseUrl = preset.hosts[0],
                host2Input = preset.hosts[1],
                host1Input = preset.hosts[0],
                channels = preset.channels,
                activeTier = preset.activeTier,
                standardRoutes = preset.activeProfile().routes,
                asrModelId = preset.asrModelId,
                ttsModelId = preset.ttsModelId,
                ttsVoice = preset.ttsVoice,
                imageGenModelId = preset.imageGenModelId,
                imageGenChannelId = preset.imageGenChannelId,
                webSearchProvider = WebSearchProviderType.SUIXIANG_GROK,
                statusMessage = "已填入随想标准档配置（请填入对应分组 Key 后保存）",
                errorMessage = null,
            )
        }
    }

    fun resetCircuitBreakers() {
        // Resets the runtime routing components in place and skips the compatibility adapter when
        // it is absent. Settings are not touched.
        circuitBreaker.resetAll()
        hostSelector.reset()
        compatAdapter?.resetAll()
        // routeHealthMap is cleared at once rather than waiting for the breaker's next snapshot.
        _uiState.update { it.copy(routeHealthMap = emptyMap(), statusMessage = "已重置全部线路熔断与域名冷却状态") }
        // tryEmit is used because this method does not suspend; with no collector subscribed, the
        // toast is not shown.
        _events.tryEmit(AdminUiEvent.ShowToast("已重置全部熔断状态"))
    }

    fun updateWebSearchProvider(provider: WebSearchProviderType) {
        _uiState.update { it.copy(webSearchProvider = provider) }
    }

    fun updateWebSearchApiKeyInput(value: String) {
        _uiState.update { it.copy(webSearchApiKeyInput = value) }
    }

    fun updateUpdateManifestUrl(value: String) {
        // Clears errorMessage so an earlier validation message disappears as soon as the URL is
        // edited.
        _uiState.update { it.copy(updateManifestUrl = value, errorMessage = null) }
    }

    /** 持久化在线更新源 URL；非空时必须以 http:// 或 https:// 开头。 */
    fun saveUpdateManifestUrl() {
        val url = _uiState.value.updateManifestUrl.trim()
        if (url.isNotEmpty() && !url.startsWith("http://", ignoreCase = true) && !url.startsWith("https://", ignoreCase = true)) {
            _uiState.update { it.copy(errorMessage = "更新源 URL 必须以 http:// 或 https:// 开头") }
            return
        }
        // The trimmed URL is stored and then written back into the state, so surrounding spaces
        // vanish from the field after saving.
        viewModelScope.launch(dispatchers.io) {
            settingsRepository.update {
                it.copy(updateManifestUrl = url)
            }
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
        // Returns before any work when debug tools are unavailable, so the stored flag keeps its
        // value.
        if (!isDebugToolsAvailable) return
        viewModelScope.launch(dispatchers.io) {
            settingsRepository.setUseDemoModel(enabled)
            _uiState.update {
                it.copy(
                    useDemoModel = enabled,
                    statusMessage = if (enabled) "已开启离线演示模型" else "已关闭离线演示模型",
                    errorMessage = null,
                )
            }
        }
    }

    fun updateSoftThresholdTokens(tokens: Int) {
        // The value is snapped before the pairing rule, so soft is always a multiple of 10k within
        // MIN..MAX. For example, 123_456 becomes 120_000 and 65_000 rounds up to 70_000.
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

    fun saveRelayConfig() {
        // The state is read once, before launching, so edits made while the save runs are not
        // included.
        val state = _uiState.value

        // Explicit host inputs win; otherwise fall back to the single relay base URL
        val hosts = listOf(state.host1Input.trim(), state.host2Input.trim())
            .filter { it.isNotEmpty() }
            .ifEmpty { listOfNotNull(state.relayBaseUrl.trim().takeIf { it.isNotEmpty() }) }

        val invalidHost = hosts.firstOrNull { host ->
            !host.startsWith("http://", ignoreCase = true) &&
                !host.startsWith("https://", ignoreCase = true)
        }
        // Validation runs before the coroutine starts, so a bad host only sets an error and leaves
        // isBusy and the repository untouched.
        if (invalidHost != null) {
            _uiState.update { it.copy(errorMessage = "节点地址必须以 http:// 或 https:// 开头") }
            return
        }

        viewModelScope.launch(dispatchers.io) {
            // isBusy is set and old messages are cleared inside the coroutine; the finally block
            // below always clears isBusy, whether the save succeeds or throws.
            _uiState.update { it.copy(isBusy = true, statusMessage = null, errorMessage = null) }
            try {
                val asrModelId = state.asrModelId.trim().ifBlank { DEFAULT_ASR_MODEL_ID }
                val ttsModelId = state.ttsModelId.trim().ifBlank { DEFAULT_TTS_MODEL_ID }
                val ttsVoice = state.ttsVoice.trim().ifBlank { DEFAULT_TTS_VOICE }
                val imageGenModelId = state.imageGenModelId.trim().ifBlank { DEFAULT_IMAGE_GEN_MODEL }

                // Only model ids are trimmed; channel ids and enabled flags are saved as edited.
                val routes = state.standardRoutes.map {
                    it.copy(
                        modelId = it.modelId.trim(),
                    )
                }
                // Only the STANDARD profile is rebuilt, with reasoning effort fixed at "low".
                // Merging it into the stored map below replaces that one entry and keeps any other
                // tiers.
                val tierProfiles = mapOf(
                    ModelTier.STANDARD to ModelTierProfile(
                        tier = ModelTier.STANDARD,
                        reasoningEffort = "low",
                        routes = routes,
                    ),
                )
                // The main model becomes the first enabled route with a non-blank model id: routes
                // [disabled m1, enabled m2] give m2. With no such route, the typed mainModelId is
                // used.
                val modelId = routes.firstOrNull {
                    it.enabled && it.modelId.isNotBlank()
                }?.modelId ?: state.mainModelId.trim()

                // One repository update writes the routing, the flat copies of the voice and image
                // fields, and the activation metadata together. The keys are written afterwards in
                // separate calls.
                settingsRepository.update { settings ->
                    val relayRouting = settings.relayRouting.copy(
                        hosts = hosts,
                        channels = state.channels,
                        activeTier = ModelTier.STANDARD,
                        tierProfiles = settings.relayRouting.tierProfiles + tierProfiles,
                        asrModelId = asrModelId,
                        ttsModelId = ttsModelId,
                        ttsVoice = ttsVoice,
                        imageGenChannelId = state.imageGenChannelId,
                        imageGenModelId = imageGenModelId,
                    )
                    // The flat relayBaseUrl becomes the first host, or empty when there are none.
                    // activeTier is set to STANDARD above whatever tier was shown.
                    settings.copy(
                        relayBaseUrl = hosts.firstOrNull().orEmpty(),
                        mainModelId = modelId,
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
                            // The existing activation is kept only when no LLM or channel key was
                            // typed and the stored mode is not UNCONFIGURED. Otherwise it is
                            // replaced with CUSTOM_API metadata stamped with the current time. The
                            // web search key input plays no part in this choice.
                            settings.activationMetadata
                        } else {
                            ActivationMetadata(
                                mode = ActivationMode.CUSTOM_API,
                                planLabel = "自定义 API",
                                quotaHint = "已通过隐藏管理员页配置中转站",
                                activatedAtMillis = System.currentTimeMillis(),
                            )
                        },
                    )
                }

                // Blank inputs skip the write, so saving never erases a stored key; typed keys are
                // trimmed first.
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
                // Both runtime components are reset only after settings and keys have been
                // written.
                hostSelector.reset()

                // The key flags are re-read from storage rather than inferred from the inputs. A
                // decryption or other failure counts as no key instead of failing the save.
                val hasLlmKey = runCatching {
                    !settingsRepository.getLlmApiKey().isNullOrBlank()
                }.getOrDefault(false)
                val hasWebSearchKey = runCatching {
                    !settingsRepository.getWebSearchApiKey().isNullOrBlank()
                }.getOrDefault(false)
                // A failure here yields an empty set, which marks every channel as having no saved
                // key.
                val savedChannelKeys = runCatching {
                    settingsRepository.getAllChannelApiKeys(
                        state.channels.map { it.id },
                    ).keys
                }.getOrDefault(emptySet())

                // Typed keys are cleared from the state once stored, and the trimmed route list
                // replaces the on-screen one, so cleaned ids show at once.
                _uiState.update {
                    it.copy(
                        relayBaseUrl = hosts.firstOrNull().orEmpty(),
                        apiKeyInput = "",
                        hasSavedApiKey = hasLlmKey,
                        mainModelId = modelId,
                        channelKeyInputs = emptyMap(),
                        savedChannelKeys = savedChannelKeys,
                        standardRoutes = routes,
                        webSearchApiKeyInput = "",
                        hasSavedWebSearchKey = hasWebSearchKey,
                        statusMessage = "中转站与多渠道容灾配置已保存",
                    )
                }
                _events.emit(AdminUiEvent.ShowToast("已保存中转站配置"))
            } catch (error: Throwable) {
                // Any Throwable from the steps above ends up here. The message is shown with a
                // prefix, and whatever was already written to the repository stays written.
                val msg = error.message ?: "未知错误"
                _uiState.update {
                    it.copy(
                        errorMessage = "保存失败：$msg",
                    )
                }
            } finally {
                _uiState.update { it.copy(isBusy = false) }
            }
        }
    }

    /** Save compression threshold configuration. */
    fun saveThresholds() {
        // Values are clamped again here, with hard clamped to soft..MAX: soft 200k with hard 150k
        // saves hard as 200k. Unlike the edit handlers, no rounding is applied.
        val state = _uiState.value
        val soft = state.softThresholdTokens.coerceIn(MIN_THRESHOLD, MAX_THRESHOLD)
        val hard = state.hardThresholdTokens.coerceIn(soft, MAX_THRESHOLD)
        viewModelScope.launch(dispatchers.io) {
            settingsRepository.update { loaded ->
                loaded.copy(
                    softThresholdTokens = soft,
                    hardThresholdTokens = hard,
                )
            }
            // The K figures use integer division, so 250_000 shows as 250K.
            _uiState.update {
                it.copy(
                    softThresholdTokens = soft,
                    hardThresholdTokens = hard,
                    statusMessage = "压缩水位已更新为 软 ${soft / 1000}K / 硬 ${hard / 1000}K",
                    errorMessage = null,
                )
            }
            _events.emit(AdminUiEvent.ShowToast("压缩水位配置已保存"))
        }
    }

    // --- Config import/export ---

    fun openExportDialog() {
        // Clearing exportedJsonText means a fresh export is needed each time the dialog opens.
        _uiState.update {
            it.copy(
                showExportDialog = true,
                exportedJsonText = null,
                dialogErrorMessage = null,
            )
        }
    }

    fun dismissExportDialog() {
        _uiState.update {
            it.copy(
                showExportDialog = false,
                exportedJsonText = null,
                dialogErrorMessage = null,
            )
        }
    }

    fun exportConfigJson(includeKeys: Boolean, passphrase: String) {
        viewModelScope.launch(dispatchers.io) {
            _uiState.update { it.copy(isBusy = true, dialogErrorMessage = null) }
            try {
                // A blank passphrase becomes null, so whitespace-only input counts as no
                // passphrase. What includeKeys and the passphrase do to the output is up to
                // ConfigManager.
                val json = configManager.exportConfigJson(
                    ConfigExportOptions(
                        includeKeys = includeKeys,
                        passphrase = passphrase.ifBlank { null },
                    ),
                )
                // The text stays in state until the dialog is dismissed or reopened;
                // copyExportedJson reads it from there.
                _uiState.update { it.copy(exportedJsonText = json, dialogErrorMessage = null) }
            } catch (e: Throwable) {
                // Errors go to dialogErrorMessage instead of errorMessage, so they show inside the
                // dialog.
                _uiState.update { it.copy(dialogErrorMessage = e.message ?: "导出配置失败") }
            } finally {
                _uiState.update { it.copy(isBusy = false) }
            }
        }
    }

    fun copyExportedJson() {
        // Does nothing until an export has succeeded.
        val text = _uiState.value.exportedJsonText ?: return
        // Two events are sent in order, the clipboard request and then the toast. Each tryEmit can
        // be dropped on its own if the buffer is full.
        _events.tryEmit(AdminUiEvent.CopyToClipboard(label = "DreamFlutter Mobile 配置 JSON", text = text))
        _events.tryEmit(AdminUiEvent.ShowToast("配置 JSON 已复制"))
    }

    fun openImportDialog() {
        _uiState.update {
            it.copy(
                showImportDialog = true,
                dialogErrorMessage = null,
            )
        }
    }

    fun dismissImportDialog() {
        _uiState.update {
            it.copy(
                showImportDialog = false,
                dialogErrorMessage = null,
            )
        }
    }

    /** 导入配置 JSON；口令为空白时按无口令处理。 */
    fun importConfigJson(jsonText: String, passphrase: String) {
        // A blank paste is rejected before any coroutine starts, so isBusy is never set.
        if (jsonText.isBlank()) {
            _uiState.update {
                it.copy(
                    dialogErrorMessage = "请先粘贴配置 JSON 内容",
                )
            }
            return
        }
        viewModelScope.launch(dispatchers.io) {
            _uiState.update {
                it.copy(
                    isBusy = true,
                    dialogErrorMessage = null,
                )
            }
            try {
                // takeIf keeps the passphrase only when it is non-blank, matching the
                // blank-to-null rule on the export side.
                val summary = configManager.importConfigJson(
                    jsonText = jsonText,
                    passphrase = passphrase.takeIf { !it.isBlank() },
                )
                _uiState.update {
                    it.copy(
                        statusMessage = buildString {
                            // The text reports the schema version from the import summary and adds
                            // a note only when the import reset the admin password.
                            append("配置导入成功（schema v").append(summary.schemaVersion).append("）")
                            if (summary.adminPasswordReset) {
                                append("，管理员密码已重置")
                            }
                        },
                        showImportDialog = false,
                        dialogErrorMessage = null,
                    )
                }
                // reloadFromStore launches its own coroutine and returns at once, so the toast
                // below can appear before the refreshed fields arrive.
                reloadFromStore()
                _events.emit(AdminUiEvent.ShowToast("配置已成功导入"))
            } catch (error: Throwable) {
                // A failed import keeps the dialog open and shows the message inside it.
                _uiState.update {
                    it.copy(
                        dialogErrorMessage = error.message ?: "导入配置失败",
                    )
                }
            } finally {
                _uiState.update {
                    it.copy(
                        isBusy = false,
                    )
                }
            }
        }
    }

    /** 打开 iLink 日志查看弹窗，并快照当前日志（newest-first）。 */
    fun openInboxLogsDialog() {
        // Takes a one-time newest-first snapshot, or an empty list when there is no buffer. The
        // init collector may later replace it with the buffer's entriesFlow value.
        val snapshot = iLinkRawLogBuffer?.snapshotNewestFirst().orEmpty()
        _uiState.update {
            it.copy(
                showInboxLogsDialog = true,
                inboxRawLogs = snapshot,
            )
        }
    }

    fun dismissInboxLogsDialog() {
        _uiState.update {
            it.copy(
                showInboxLogsDialog = false,
            )
        }
    }

    /** 清空 iLink 日志缓冲及弹窗中的日志列表。 */
    fun clearInboxLogs() {
        // Clears the shared buffer itself, not just the list on screen; with no buffer, only the
        // list is emptied.
        iLinkRawLogBuffer?.clear()
        _uiState.update {
            it.copy(
                inboxRawLogs = emptyList(),
            )
        }
        _events.tryEmit(AdminUiEvent.ShowToast("已清空 iLink 调试日志"))
    }

    /** 一键复制全部日志到剪贴板（按 newest-first 顺序）。 */
    fun copyAllInboxLogs() {
        // Reads the entries currently in state, so the copied text matches what the dialog shows.
        // An empty list sends nothing, not even a toast.
        val entries = _uiState.value.inboxRawLogs
        if (entries.isEmpty()) return
        // Each entry becomes a header line followed by its JSON, for example "#3 [dir] /endpoint
        // HTTP=200" and then the JSON on the next line. Entries are joined by single newlines.
        val text = entries.joinToString(separator = "\n") { entry ->
            "#${entry.seq} [${entry.direction}] ${entry.endpoint} HTTP=${entry.httpStatus}\n${entry.sanitizedJson}"
        }
        _events.tryEmit(
            AdminUiEvent.CopyToClipboard(
                label = "iLink 脱敏调试日志",
                text = text,
            )
        )
        _events.tryEmit(AdminUiEvent.ShowToast("已复制 ${entries.size} 条脱敏调试日志"))
    }

    /** 尚未开放的功能入口：仅 toast 提示。 */
    fun showPlaceholderToast(featureName: String) {
        // Also used by triggerStage2Processing when no inbox data source exists.
        _events.tryEmit(
            AdminUiEvent.ShowToast(message = "${featureName}将在后续阶段开放")
        )
    }

    fun openRestoreConfirmDialog() {
        // Clears the previous status so an earlier result does not show beside the confirmation.
        _uiState.update {
            it.copy(
                showRestoreConfirmDialog = true,
                statusMessage = null,
            )
        }
    }

    fun dismissRestoreConfirmDialog() {
        _uiState.update {
            it.copy(showRestoreConfirmDialog = false)
        }
    }

    /** 从备份流恢复；没有恢复执行器或正忙时直接忽略。 */
    fun restoreFromBackupStream(openStream: () -> InputStream) {
        // Without a runner the call is ignored, as it is while another busy action is running.
        val runner = backupRestoreRunner ?: return
        if (_uiState.value.isBusy) return
        // isBusy is set before launching, so a second tap that arrives before the coroutine starts
        // already sees it. This method does not clear it.
        _uiState.update {
            it.copy(
                statusMessage = null,
                isBusy = true,
                showRestoreConfirmDialog = false,
            )
        }
        viewModelScope.launch(dispatchers.io) {
            // openStream is passed as a function, so the stream is opened only inside the IO
            // coroutine by the restore helper, which also receives this view model.
            AdminViewModelRestoreFromBackupStreamLambda(runner, openStream, this@AdminViewModel).restore()
        }
    }

    fun rebuildFtsIndex() {
        // The busy check runs on the caller's thread, but isBusy is set only once the coroutine
        // runs.
        if (_uiState.value.isBusy) return
        viewModelScope.launch(dispatchers.io) {
            _uiState.update { it.copy(statusMessage = null, errorMessage = null, isBusy = true) }
            try {
                // The rebuild result supplies the message count and chunk count shown in the
                // status and the toast.
                val r = ftsRebuildTrigger.rebuildAll()
                val msg = "全文索引重建完成：已索引 ${r.messagesIndexed} 条消息、${r.kbChunksIndexed} 个资料分块"
                _uiState.update { it.copy(statusMessage = msg) }
                _events.emit(AdminUiEvent.ShowToast(msg))
            } catch (e: Throwable) {
                _uiState.update { it.copy(errorMessage = "重建全文索引失败：${e.message ?: "未知错误"}") }
            } finally {
                _uiState.update { it.copy(isBusy = false) }
            }
        }
    }

    // The limit inputs keep only their digit characters.
    fun updateStage2VisionLimitInput(value: String) {
        // Filtering turns pasted text like "1,000" into "1000" and drops a minus sign, so these
        // fields never hold negatives.
        _uiState.update { it.copy(stage2VisionLimitInput = value.filter { c -> c.isDigit() }) }
    }

    fun updateStage2TokenLimitInput(value: String) {
        _uiState.update { it.copy(stage2TokenLimitInput = value.filter { c -> c.isDigit() }) }
    }

    fun updatePdfMaxTextPagesInput(value: String) {
        _uiState.update { it.copy(pdfMaxTextPagesInput = value.filter { c -> c.isDigit() }) }
    }

    fun updatePdfMaxVisionPagesInput(value: String) {
        _uiState.update { it.copy(pdfMaxVisionPagesInput = value.filter { c -> c.isDigit() }) }
    }

    fun saveStage2BudgetConfig() {
        val state = _uiState.value
        // Each field is parsed, then clamped: vision 1..10000, tokens 1000..10000000, PDF text
        // pages 1..200, PDF vision pages 0..30. A vision value of "0" becomes 1 and a token value
        // of "500" becomes 1000. An empty field, or digits too long for an Int, gives null.
        val visionLimit = state.stage2VisionLimitInput.toIntOrNull()?.coerceIn(1, 10000)
        val tokenLimit = state.stage2TokenLimitInput.toIntOrNull()?.coerceIn(1000, 10000000)
        val pdfTextLimit = state.pdfMaxTextPagesInput.toIntOrNull()?.coerceIn(1, 200)
        val pdfVisionLimit = state.pdfMaxVisionPagesInput.toIntOrNull()?.coerceIn(0, 30)
        // All four values must parse. If any is null, nothing is saved, the raw inputs stay, and
        // the error below is shown.
        if (visionLimit != null && tokenLimit != null && pdfTextLimit != null && pdfVisionLimit != null) {
            viewModelScope.launch(dispatchers.io) {
                settingsRepository.update {
                    it.copy(
                        stage2DailyVisionImageLimit = visionLimit,
                        stage2DailyTokenLimit = tokenLimit,
                        pdfMaxTextPages = pdfTextLimit,
                        pdfMaxVisionPages = pdfVisionLimit,
                    )
                }
                // Both the numbers and their input strings are rewritten, so clamped values appear
                // in the fields after saving.
                _uiState.update {
                    it.copy(
                        statusMessage = "Stage 2 预算上限已保存（每日图像 $visionLimit 张 / $tokenLimit tokens）",
                        errorMessage = null,
                        stage2DailyVisionImageLimit = visionLimit,
                        stage2DailyTokenLimit = tokenLimit,
                        pdfMaxTextPages = pdfTextLimit,
                        pdfMaxVisionPages = pdfVisionLimit,
                        stage2VisionLimitInput = visionLimit.toString(),
                        stage2TokenLimitInput = tokenLimit.toString(),
                        pdfMaxTextPagesInput = pdfTextLimit.toString(),
                        pdfMaxVisionPagesInput = pdfVisionLimit.toString(),
                    )
                }
                _events.emit(AdminUiEvent.ShowToast("收件箱预算配置已保存"))
            }
            return
        }
        _uiState.update { it.copy(errorMessage = "请输入合法的数字预算上限") }
    }

    fun toggleInboxProcessingPaused() {
        viewModelScope.launch(dispatchers.io) {
            // The flip is computed from the stored value, not the UI flag, and the returned
            // settings carry the new value read below.
            val updated = settingsRepository.update { settings ->
                settings.copy(inboxProcessingPaused = !settings.inboxProcessingPaused)
            }
            // Resuming also asks the data source to enqueue Stage 2 work if needed; pausing
            // enqueues nothing. Without a data source, only the flag changes.
            if (!updated.inboxProcessingPaused) {
                inboxOpsDataSource?.enqueueStage2IfNeeded()
            }
            val message = if (updated.inboxProcessingPaused) {
                "已暂停收件箱 Stage 2 后台整理"
            } else {
                "已恢复收件箱 Stage 2 后台整理"
            }
            _uiState.update {
                it.copy(
                    inboxProcessingPaused = updated.inboxProcessingPaused,
                    statusMessage = message,
                )
            }
            _events.emit(AdminUiEvent.ShowToast(message))
        }
    }

    fun triggerStage2Processing(ignoreBatchLimit: Boolean = false) {
        // Without an inbox data source, a toast reports the feature as unavailable.
        val ops = inboxOpsDataSource
        if (ops == null) {
            showPlaceholderToast("收件箱后台整理")
            return
        }
        // Checked before launching; isBusy itself is set inside the coroutine.
        if (_uiState.value.isBusy) return

        viewModelScope.launch(dispatchers.io) {
            _uiState.update { it.copy(isBusy = true, statusMessage = null, errorMessage = null) }
            try {
                val settings = settingsRepository.getCurrentSettings()
                // A manual run first clears the paused flag in storage and in state, so triggering
                // also resumes background processing.
                if (settings.inboxProcessingPaused) {
                    settingsRepository.setInboxProcessingPaused(false)
                    _uiState.update { it.copy(inboxProcessingPaused = false) }
                }
                val summary = ops.triggerStage2Now(ignoreBatchLimit = ignoreBatchLimit)
                // When the large-batch gate stops the run, the pending counts and the reason go
                // into the confirmation dialog instead of a message. return@launch still runs the
                // finally block, which clears isBusy.
                if (summary.stoppedByLargeBatchGate) {
                    _uiState.update {
                        it.copy(
                            showLargeBatchConfirmDialog = true,
                            largeBatchPendingCount = summary.batchGateState.pendingItemsCount,
                            largeBatchPdfCount = summary.batchGateState.pendingPdfCount,
                            largeBatchConfirmReason = summary.batchGateState.reason,
                        )
                    }
                    return@launch
                }
                val message = buildStage2SummaryMessage(summary)
                _uiState.update { it.copy(statusMessage = message, showLargeBatchConfirmDialog = false) }
                _events.emit(AdminUiEvent.ShowToast(message))
            } catch (t: Throwable) {
                _uiState.update {
                    it.copy(errorMessage = "后台整理执行失败：${t.message ?: "未知错误"}")
                }
            } finally {
                _uiState.update { it.copy(isBusy = false) }
            }
        }
    }

    fun confirmLargeBatchProcessing() {
        // Closes the dialog, then reruns with the batch limit ignored; the rerun goes through the
        // same busy and pause handling.
        _uiState.update { it.copy(showLargeBatchConfirmDialog = false) }
        triggerStage2Processing(ignoreBatchLimit = true)
    }

    fun dismissLargeBatchConfirmDialog() {
        _uiState.update { it.copy(showLargeBatchConfirmDialog = false) }
    }

    fun retryFailedInboxItem(itemId: Long) {
        // Ignored without a data source. The retry helper receives the source, the item id and
        // this view model.
        val ops = inboxOpsDataSource ?: return
        viewModelScope.launch(dispatchers.io) {
            AdminViewModelRetryFailedInboxItemLambda(ops, itemId, this@AdminViewModel).retry()
        }
    }

    private fun buildStage2SummaryMessage(summary: Stage2RunSummary): String {
        // Auth pause is checked before budget, so a run flagged for both shows the auto-paused
        // message.
        if (summary.stoppedByAuthPause) return AUTO_PAUSED_MESSAGE
        if (summary.stoppedByBudgetLimit) return BUDGET_BLOCKED_MESSAGE
        return buildString {
            append("后台整理完成：提取 ")
            append(summary.extractedCount)
            append(" 条，归档 ")
            append(summary.archivedSessions)
            append(" 个会话")
            // With 5 extracted, 2 sessions and 0 failed, only the plain sentence is built; with 3
            // failed, the skipped-file clause with 3 is appended.
            if (summary.failedContentCount > 0) {
                append("，跳过坏文件 ")
                append(summary.failedContentCount)
                append(" 条")
            }
        }
    }

    fun runRelaySelfCheck() {
        // The dialog opens even while a check is already running; only the second run is refused.
        _uiState.update { it.copy(showRelayCheckDialog = true) }
        if (_uiState.value.isCheckingRelay) return
        viewModelScope.launch(dispatchers.io) {
            _uiState.update {
                it.copy(
                    statusMessage = null,
                    errorMessage = null,
                    isCheckingRelay = true
                )
            }
            try {
                // The message counts the report's supported, unsupported and failed lists. The
                // report also replaces latestRelayReport directly, alongside the init collector.
                val report = relaySelfCheckSource.runSelfCheck()
                val msg = "能力自检完成：${report.supportedCapabilities.size}/6 支持，" +
                    "${report.unsupportedCapabilities.size} 不支持，" +
                    "${report.failedCapabilities.size} 失败"
                _uiState.update {
                    it.copy(
                        statusMessage = msg,
                        latestRelayReport = report
                    )
                }
            } catch (e: Throwable) {
                _uiState.update {
                    it.copy(errorMessage = "能力自检失败：${e.message ?: "未知错误"}")
                }
            } finally {
                _uiState.update { it.copy(isCheckingRelay = false) }
            }
        }
    }

    fun openRelayCheckDialog() {
        _uiState.update {
            // Uses the source's current report, and falls back to the one already in state when
            // the source has none.
            val report = relaySelfCheckSource.latestReport.value ?: it.latestRelayReport
            it.copy(showRelayCheckDialog = true, latestRelayReport = report)
        }
    }

    fun dismissRelayCheckDialog() {
        _uiState.update { it.copy(showRelayCheckDialog = false) }
    }

    fun runWebSearchSingleProbe() {
        // Each probe has its own in-progress flag, separate from isBusy, so a web search probe and
        // an image probe can run at the same time.
        if (_uiState.value.isProbingWebSearch) return
        viewModelScope.launch(dispatchers.io) {
            // Clears the previous result first, so no old outcome shows while the probe runs.
            _uiState.update {
                it.copy(
                    isProbingWebSearch = true,
                    webSearchProbeResult = null,
                    errorMessage = null
                )
            }
            try {
                val probe = relaySelfCheckSource.probeWebSearch()
                // The status message combines the probe status's display name with its detail
                // text.
                _uiState.update {
                    it.copy(
                        webSearchProbeResult = probe,
                        statusMessage = "联网单测（${probe.status.displayName}）：${probe.detail}"
                    )
                }
            } finally {
                // The flag is cleared in finally, whether the probe returns or throws.
                _uiState.update { it.copy(isProbingWebSearch = false) }
            }
        }
    }

    fun runImageGenSingleProbe() {
        // Same structure as the web search probe, with its own flag and result field.
        if (_uiState.value.isProbingImageGen) return
        viewModelScope.launch(dispatchers.io) {
            _uiState.update {
                it.copy(
                    isProbingImageGen = true,
                    imageGenProbeResult = null,
                    errorMessage = null
                )
            }
            try {
                val probe = relaySelfCheckSource.probeImageGen()
                _uiState.update {
                    it.copy(
                        imageGenProbeResult = probe,
                        statusMessage = "生图单测（${probe.status.displayName}）：${probe.detail}"
                    )
                }
            } finally {
                _uiState.update { it.copy(isProbingImageGen = false) }
            }
        }
    }

    // Clamps the token count to 60k..700k and rounds it to the nearest 10k.
    private fun snapThreshold(tokens: Int): Int =
        (tokens.coerceIn(MIN_THRESHOLD, MAX_THRESHOLD) + 5000) / 10000 * 10000
}
