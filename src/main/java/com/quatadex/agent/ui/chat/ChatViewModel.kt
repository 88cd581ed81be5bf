/*
 * Holds the chat screen's state and turns user actions into calls on the chat, data and export
 * services. Almost every derived flow is keyed off currentThreadId through mapLatest or
 * transformLatest, so opening another thread restarts those per-thread streams. All of them are
 * merged into one eagerly started uiState, and one-shot effects such as scrolling, closing the
 * drawer, toasts and share intents go out through events. Thread switches are guarded by a
 * generation counter so that only the latest request takes effect. Drafts are kept per thread id,
 * and every quote export runs through a shared helper that toggles isExporting and reports
 * failures.
 */
package com.quatadex.agent.ui.chat

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.quatadex.agent.chat.ChatService
import com.quatadex.agent.chat.TurnState
import com.quatadex.agent.chat.UserInput
import com.quatadex.agent.core.activation.ActivationManager
import com.quatadex.agent.core.activation.QuotaSnapshot
import com.quatadex.agent.core.common.Clock
import com.quatadex.agent.core.common.DispatchersProvider
import com.quatadex.agent.core.settings.SettingsRepository
import com.quatadex.agent.data.db.entity.MessageEntity
import com.quatadex.agent.data.db.entity.QuoteEntity
import com.quatadex.agent.data.search.MessageSearchHit
import com.quatadex.agent.debug.VariantDebugTools
import com.quatadex.agent.kb.KbRepository
import com.quatadex.agent.kb.SharedWriteRequest
import com.quatadex.agent.llm.LlmClient
import com.quatadex.agent.memory.FactRepository
import com.quatadex.agent.memory.MemoryExtractor
import com.quatadex.agent.quote.QuoteExportFormat
import com.quatadex.agent.quote.QuoteExportResult
import com.quatadex.agent.quote.QuoteExportService
import com.quatadex.agent.quote.QuoteFacade
import com.quatadex.agent.tools.builtin.QuoteExportDisplay
import com.quatadex.agent.tools.builtin.QuoteResultDisplay
import com.quatadex.agent.tools.builtin.SketchResultDisplay
import com.quatadex.agent.tools.builtin.WebSearchToolDisplay
import com.quatadex.agent.ui.chat.voice.AudioRecorderController
import com.quatadex.agent.ui.chat.voice.TtsPlaybackController
import com.quatadex.agent.ui.chat.voice.TtsPlaybackState
import com.quatadex.agent.ui.components.CompactionDividerUiModel
import com.quatadex.agent.ui.components.FactConflictUiItem
import com.quatadex.agent.ui.components.QuotePdfPreviewState
import com.quatadex.agent.data.db.entity.AttachmentEntity
import java.io.File
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.mapLatest
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.flow.shareIn
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.transformLatest
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * State holder of the chat screen: the open thread (global or a client's), its messages and turn,
 * the per-thread drafts, the drawer's client lists, and the overlays (history search, activation,
 * quotes, voice input and read-aloud). The screen state is [uiState]; one-shot effects are [events].
 */
@Suppress("UNCHECKED_CAST")
class ChatViewModel(
    val chatService: ChatService,
    chatUiDataSource: ChatUiDataSource,
    val settingsRepository: SettingsRepository,
    val dispatchers: DispatchersProvider,
    val clock: Clock,
    @Suppress("unused") private val allowMockUiState: Boolean,
    threadId: Long?,
    private val historySearchRepository: ChatHistorySearchSource,
    private val factRepository: FactRepository,
    memoryExtractor: MemoryExtractor?,
    val quoteFacade: QuoteFacade?,
    private val quoteExportService: QuoteExportService?,
    private val kbRepository: KbRepository,
    val llmClient: LlmClient?,
    private val audioRecorderController: AudioRecorderController,
    private val ttsPlaybackController: TtsPlaybackController,
    val activationManager: ActivationManager?,
) : ViewModel() {
    /** A draft of the input bar: text and picked image paths. */
    data class Draft(val text: String = "", val paths: List<String> = emptyList())

    /** The thread a draft change belongs to, captured when the change began (voice input). */
    data class Window(val threadId: Long?)

    /**
     * Groups the relay's configured and demo flags, any key error and the quota snapshot into one
     * value.
     */
    data class RelayStatusBundle(
        val isConfigured: Boolean,
        val isDemo: Boolean,
        val keyError: String?,
        val quota: QuotaSnapshot,
    )

    /**
     * openActivationDialog sets userOpenedDialog. Dismissing the dialog clears it and sets
     * firstLaunchDismissed. submitActivationCode sets isActivating and clears errorMessage before
     * it launches the activation.
     */
    data class ChatActivationOverlay(
        val userOpenedDialog: Boolean = false,
        val firstLaunchDismissed: Boolean = false,
        val isActivating: Boolean = false,
        val errorMessage: String? = null,
    )

    /**
     * In the quotes flow, quotesById is always replaced by the selected client's quote map. Every
     * other field comes from the quoteOverlay flow.
     */
    data class QuoteOverlayState(
        val quotesById: Map<Long, QuoteEntity> = emptyMap(),
        val previewQuote: QuoteResultDisplay? = null,
        val isExporting: Boolean = false,
        val pdfPreview: QuotePdfPreviewState? = null,
        val previewSketch: SketchResultDisplay? = null,
    )

    /**
     * Bundles the voice, read-aloud and per-message maps into a single value, so they count as one
     * input to the uiState combine.
     */
    internal data class ChatAuxBundle(
        val voice: VoiceUiState,
        val voiceAmplitude: Float,
        val tts: TtsPlaybackState,
        val searchDisplays: Map<Long, List<WebSearchToolDisplay>>,
        val reasoningMap: Map<Long, String>,
        val attachmentsByMsgId: Map<Long, List<AttachmentEntity>>,
        val fallbackStreamedContent: Map<Long, String>,
    )

    /**
     * Exposes the constructor's data source to internal helpers under a stable name.
     */
    internal val dataSource: ChatUiDataSource = chatUiDataSource
    /**
     * Read once at construction; it does not change for the life of the view model.
     */
    val isDebugToolsAvailable: Boolean = VariantDebugTools.isAvailable
    internal val streamingThrottleMs = 80L

    /**
     * With replay 0, an event emitted while nothing collects is lost. tryEmit from non-suspending
     * code only fails when a collector is slow and 16 events are already buffered.
     */
    internal val _events = MutableSharedFlow<ChatUiEvent>(extraBufferCapacity = 16)
    val events: SharedFlow<ChatUiEvent> = _events

    /**
     * Null until the initial switch completes. The flows below restart from it, so switching
     * threads cancels the previous thread's inner collection.
     */
    private val currentThreadId = MutableStateFlow<Long?>(null)
    /**
     * Incremented synchronously by each user-started switch and compared in
     * switchToThreadInternal. For example, selectClient runs with generation 1, then
     * selectGlobalThread runs with 2; if the client lookup finishes last, 1 != 2 and its result is
     * dropped.
     */
    private var threadSwitchGeneration = 0L
    /**
     * Pages loaded above the live message window. It is cleared on every thread switch.
     */
    internal val olderMessages = MutableStateFlow<List<MessageEntity>>(emptyList())
    /**
     * While olderMessages is empty this is estimated from the live list's size; after each page
     * load it comes from that page's size.
     */
    private val hasMoreHistory = MutableStateFlow(false)
    private val isLoadingMore = MutableStateFlow(false)
    /**
     * Keyed by a nullable id, so text typed before any thread is open keeps its own draft under
     * the null key.
     */
    private val drafts = MutableStateFlow<Map<Long?, Draft>>(emptyMap())
    private val drawerSearchQuery = MutableStateFlow("")
    private val showCreateClientDialog = MutableStateFlow(false)
    private val createClientError = MutableStateFlow<String?>(null)
    /**
     * Holds the exact Error value that was current when the user dismissed it. sendMessage resets
     * it to null.
     */
    private val dismissedError = MutableStateFlow<TurnState.Error?>(null)
    private val historySearch = MutableStateFlow(HistorySearchUiState())
    private val quoteOverlay = MutableStateFlow(QuoteOverlayState())
    internal val activationOverlay = MutableStateFlow(ChatActivationOverlay())

    internal val voiceUiState = MutableStateFlow(VoiceUiState())
    internal var voiceTimerJob: Job? = null
    /**
     * Captured when recording starts, so the transcription lands in the draft of the thread where
     * recording began, even after a switch.
     */
    private var voiceWindow = Window(null)

    // Turn bookkeeping kept by TurnCompletionCollector.
    internal val activeTurnPreLastAssistantId = mutableMapOf<Long, Long?>()
    internal val activeTurnStreamingMessageId = mutableMapOf<Long, Long>()
    internal val latestStreamingContentCache = mutableMapOf<Long, String>()
    internal val pendingThreadWebSearchDisplays = mutableMapOf<Long, List<WebSearchToolDisplay>>()
    internal val pendingThreadReasoning = mutableMapOf<Long, String>()
    internal val autoSpokenMessageIds = mutableSetOf<Long>()
    /**
     * These three maps are flows that feed auxBundle, so their updates reach uiState, unlike the
     * plain collections above, which no flow here observes.
     */
    internal val fallbackStreamedContentByMessageId = MutableStateFlow<Map<Long, String>>(emptyMap())
    internal val webSearchDisplaysByMessageId = MutableStateFlow<Map<Long, List<WebSearchToolDisplay>>>(emptyMap())
    internal val reasoningByMessageId = MutableStateFlow<Map<Long, String>>(emptyMap())

    /** The shared-knowledge-base write waiting for the user's confirmation, if any. */
    val pendingSharedWrite: StateFlow<SharedWriteRequest?> = kbRepository.pendingSharedWrite

    /**
     * Re-maps the whole client list on every emission from the data source.
     */
    private val clientItems: Flow<List<DrawerClientItem>> = dataSource.observeClients().map { clients ->
        clients.map { DrawerClientItem(it.id, it.name, it.community, it.phone, it.status) }
    }

    /**
     * mapLatest resolves the open thread's client id; a newer thread id cancels a lookup still in
     * progress. The result is null when there is no thread, when the thread has no client, or when
     * the id is missing from the list. Because the client list is combined in, edits to a client's
     * name or status show up without switching threads.
     */
    private val selectedClient: Flow<DrawerClientItem?> = combine(
        currentThreadId.mapLatest { id -> id?.let { dataSource.getThreadClientId(it) } },
        clientItems,
    ) { clientId, clients -> clients.firstOrNull { it.id == clientId } }

    /**
     * Shared eagerly with a replay of 1, so uiState, the attachments flow and the init collector
     * all read one upstream. The hasMoreHistory estimate is skipped once older pages exist. For
     * example, 30 live messages gives true and 12 gives false.
     */
    private val activeMessages: Flow<List<MessageEntity>> = currentThreadId
        .transformLatest<Long?, List<MessageEntity>> { emitActiveMessages(this, it) }
        .onEach { messages -> if (olderMessages.value.isEmpty()) hasMoreHistory.value = messages.size >= PAGE_SIZE }
        .shareIn(viewModelScope, SharingStarted.Eagerly, 1)

    /**
     * The query is trimmed and matched as a case-sensitive substring of name, community or phone.
     * For example, " 138 " matches phone "13800001111". Any status other than "following" or
     * "in_progress" falls into closed, and allClients is never filtered.
     */
    private val drawerClients: Flow<DrawerClientGroups> = combine(clientItems, drawerSearchQuery) { all, query ->
        val q = query.trim()
        val shown = if (q.isEmpty()) all else all.filter { q in it.name || q in it.community || q in it.phone }
        DrawerClientGroups(
            following = shown.filter { it.status == "following" },
            inProgress = shown.filter { it.status == "in_progress" },
            closed = shown.filter { it.status != "following" && it.status != "in_progress" },
            allClients = all,
        )
    }

    /**
     * The inner flows emit Any?, which is cast back here to the concrete lists. Compaction events
     * restart per thread and fact conflicts restart per selected client. Without an extractor,
     * flowOf(null) supplies a single null signal.
     */
    private val overlays: Flow<ChatMemoryAndCompactionOverlays> = combine(
        currentThreadId.transformLatest<Long?, Any?> { emitCompactionEvents(this@ChatViewModel, it) },
        selectedClient.transformLatest<DrawerClientItem?, Any?> { emitOpenFactConflicts(this@ChatViewModel, it) },
        combine(currentThreadId, memoryExtractor?.missedSaveSignals ?: flowOf(null), MissedMemorySaveMatcher()),
    ) { events, conflicts, signal ->
        ChatMemoryAndCompactionOverlays(events as List<CompactionDividerUiModel>, conflicts as List<FactConflictUiItem>, signal)
    }

    /**
     * The client's quotes restart whenever the selected client changes, and the local overlay
     * fields are merged over them.
     */
    private val quotes: Flow<QuoteOverlayState> = combine(
        selectedClient.transformLatest<DrawerClientItem?, Any?> { emitClientQuotes(this@ChatViewModel, it) },
        quoteOverlay,
    ) { byId, overlay -> overlay.copy(quotesById = byId as Map<Long, QuoteEntity>) }

    /**
     * Attachments are derived from activeMessages, so they follow the same thread switches as the
     * messages.
     */
    private val auxBundle: Flow<ChatAuxBundle> = chatAuxBundleFlow(
        voiceUiState,
        audioRecorderController.amplitudeFlow,
        ttsPlaybackController.playbackState,
        webSearchDisplaysByMessageId,
        reasoningByMessageId,
        ChatViewModelAttachmentsFlow(activeMessages, this),
        fallbackStreamedContentByMessageId,
    )

    /**
     * Started eagerly with a default ChatUiState(), so uiState.value stays current even with no UI
     * collecting. sendMessage, loadOlderPage, selectHistoryHit and export all read it
     * synchronously.
     */
    val uiState: StateFlow<ChatUiState> = ChatViewModelCombinedFlow(
        arrayOf(
            currentThreadId,
            selectedClient,
            activeMessages,
            currentThreadId.transformLatest<Long?, Any?> { emitTurnStates(this@ChatViewModel, it) },
            hasMoreHistory,
            isLoadingMore,
            drafts,
            drawerSearchQuery,
            drawerClients,
            RelayStatusMapFlow(settingsRepository.settings, this),
            showCreateClientDialog,
            createClientError,
            dismissedError,
            historySearch,
            overlays,
            quotes,
            auxBundle,
            activationOverlay,
        ),
        this,
    ).stateIn(viewModelScope, SharingStarted.Eagerly, ChatUiState())

    init {
        // Runs with generation 0. If the user switches before the initial thread resolves, the
        // generation has moved on and this result is ignored.
        viewModelScope.launch { switchToInitialThread(threadId, threadSwitchGeneration) }
        viewModelScope.launch {
            // filterNotNull keeps the completion collector idle until a thread is open. It then
            // reacts to every change in turn states, messages or settings.
            combine(
                currentThreadId.filterNotNull(),
                chatService.turnStates,
                activeMessages,
                settingsRepository.settings,
                AutoReadObservationCombiner(),
            ).collect(TurnCompletionCollector(this@ChatViewModel))
        }
    }

    /**
     * Checks the generation before any state is touched, so a stale switch changes nothing.
     * olderMessages is cleared before the id changes, so the new thread's hasMoreHistory estimate
     * sees an empty older list and no pages from the previous thread are mixed in.
     */
    internal fun switchToThreadInternal(threadId: Long, generation: Long) {
        if (generation != threadSwitchGeneration) return
        olderMessages.value = emptyList()
        historySearch.value = HistorySearchUiState()
        currentThreadId.value = threadId
        _events.tryEmit(ChatUiEvent.ScrollToLatest)
    }

    /**
     * The generation is taken before launching, so the last tap wins even if an earlier lookup is
     * slower. A null from find leaves the current thread and the drawer unchanged.
     */
    private fun switchThread(find: suspend () -> Long?) {
        val generation = ++threadSwitchGeneration
        viewModelScope.launch {
            val target = find() ?: return@launch
            switchToThreadInternal(target, generation)
            _events.emit(ChatUiEvent.CloseDrawer)
        }
    }

    fun selectGlobalThread() = switchThread { chatService.getOrCreateGlobalThread().id }

    /**
     * If getOrCreateClientThread returns null, switchThread does nothing.
     */
    fun selectClient(clientId: Long) = switchThread { chatService.getOrCreateClientThread(clientId)?.id }

    // ---- input bar ----

    fun updateDraft(text: String) = updateDraft(Window(currentThreadId.value)) { it.copy(text = text) }

    /**
     * update retries on contention, so changes from voice transcription and typing are not lost to
     * each other. A missing entry starts from Draft().
     */
    internal fun updateDraft(window: Window, transform: (Draft) -> Draft) {
        drafts.update { all -> all + (window.threadId to transform(all[window.threadId] ?: Draft())) }
    }

    /**
     * distinct keeps first occurrences in order. For example, ["a","b"] plus ["b","c"] gives
     * ["a","b","c"].
     */
    fun addPendingAttachments(paths: List<String>) =
        updateDraft(Window(currentThreadId.value)) { it.copy(paths = (it.paths + paths).distinct()) }

    /**
     * List minus removes only the first match; since addPendingAttachments keeps paths distinct,
     * that is the only one.
     */
    fun removePendingAttachment(path: String) =
        updateDraft(Window(currentThreadId.value)) { it.copy(paths = it.paths - path) }

    /** Sends the open thread's draft; an empty draft or a turn in flight sends nothing. */
    fun sendMessage() {
        val threadId = currentThreadId.value ?: return
        val draft = drafts.value[threadId] ?: return
        // A message with attachments but blank text is still sent. The text is trimmed before
        // sending.
        if (draft.text.isBlank() && draft.paths.isEmpty()) return
        if (uiState.value.isGenerating) return
        chatService.send(threadId, UserInput(draft.text.trim(), draft.paths))
        // Removes the whole entry rather than blanking it, so the next edit starts from Draft().
        drafts.update { it - threadId }
        // Clears the dismissed error, so an error from this new turn is not hidden.
        dismissedError.value = null
        _events.tryEmit(ChatUiEvent.ScrollToLatest)
    }

    fun stopGeneration() {
        currentThreadId.value?.let(chatService::stop)
    }

    fun regenerateLast() {
        currentThreadId.value?.let(chatService::regenerateLast)
    }

    fun dismissError() {
        val threadId = currentThreadId.value ?: return
        // Stores null if the thread's current state is not an Error.
        dismissedError.value = chatService.turnStates.value[threadId] as? TurnState.Error
    }

    fun loadOlderMessages() {
        if (isLoadingMore.value || !hasMoreHistory.value) return
        viewModelScope.launch { loadOlderPage() }
    }

    private suspend fun loadOlderPage() {
        val threadId = currentThreadId.value ?: return
        // The first element is taken as the oldest: the first of the loaded older pages, otherwise
        // the first shown message. With neither, there is nothing to page from.
        val oldestId = olderMessages.value.firstOrNull()?.id ?: uiState.value.messages.firstOrNull()?.id ?: return
        isLoadingMore.value = true
        try {
            val page = dataSource.listOlderMessages(threadId, oldestId, PAGE_SIZE)
            olderMessages.update { activeMessages(page, it) }
            // A full page of 30 means there may be more; a page of 29 means the start was reached.
            hasMoreHistory.value = page.size >= PAGE_SIZE
        } finally {
            // Reset in finally so a failed load does not block later loads.
            isLoadingMore.value = false
        }
    }

    // ---- drawer ----

    fun onDrawerSearchQueryChanged(query: String) {
        drawerSearchQuery.value = query
    }

    fun openCreateClientDialog() {
        createClientError.value = null
        showCreateClientDialog.value = true
    }

    fun dismissCreateClientDialog() {
        showCreateClientDialog.value = false
    }

    fun createClient(name: String, community: String, phone: String) {
        if (name.isBlank()) {
            // A blank name only sets the dialog error; no client is created.
            createClientError.value = "请填写客户称呼"
            return
        }
        // Taking a new generation here drops any switch still pending. Another switch that starts
        // during creation will in turn make this one stale.
        val generation = ++threadSwitchGeneration
        viewModelScope.launch {
            val (_, thread) = chatService.createClient(name.trim(), community.trim(), phone.trim())
            showCreateClientDialog.value = false
            switchToThreadInternal(thread.id, generation)
            _events.emit(ChatUiEvent.CloseDrawer)
        }
    }

    fun updateClientStatus(clientId: Long, status: String) {
        // Stamps the change with the injected clock's current time.
        viewModelScope.launch { dataSource.updateClientStatus(clientId, status, clock.nowMillis()) }
    }

    // ---- history search ----

    fun openHistorySearch() = historySearch.update { it.copy(isOpen = true) }

    fun closeHistorySearch() = historySearch.update { it.copy(isOpen = false) }

    fun searchHistory(query: String) {
        val threadId = currentThreadId.value ?: return
        historySearch.update { it.copy(query = query, isSearching = true) }
        viewModelScope.launch {
            // Capped at 50 hits, and any failure becomes an empty result.
            val hits = runCatching { historySearchRepository.search(threadId, query, 50) }.getOrDefault(emptyList())
            // Results for an outdated query are discarded. For example, if "ab" finishes after
            // "abc" was typed, the stored query is "abc" and the "ab" hits are ignored.
            historySearch.update { if (it.query != query) it else it.copy(results = hits, isSearching = false) }
        }
    }

    /** Loads older pages until the hit is in the list, highlights it and scrolls to it. */
    fun selectHistoryHit(hit: MessageSearchHit) {
        historySearch.update { it.copy(isOpen = false, highlightedMessageId = hit.messageId) }
        viewModelScope.launch {
            // Loads older pages until some shown message has an id at or below the hit's, so this
            // relies on ids growing with time. It stops when no history is left and scrolls either
            // way.
            while (hasMoreHistory.value && uiState.value.messages.none { it.id <= hit.messageId }) loadOlderPage()
            _events.emit(ChatUiEvent.ScrollToMessage(hit.messageId))
        }
    }

    // ---- voice input and read-aloud ----

    fun startVoiceRecording() {
        val voice = voiceUiState.value
        // Ignores a new start while recording or transcribing.
        if (voice.isRecordingVoice || voice.isTranscribingVoice) return
        voiceWindow = Window(currentThreadId.value)
        viewModelScope.launch { startVoiceRecordingSession(audioRecorderController) }
    }

    fun setVoiceCancelling(cancelling: Boolean) = voiceUiState.update { it.copy(isCancellingVoice = cancelling) }

    fun finishVoiceRecording(cancel: Boolean) {
        if (!voiceUiState.value.isRecordingVoice) return
        voiceTimerJob?.cancel()
        // Cancels the timer and resets the voice UI before the finishing action runs. The window
        // is copied to a local first, so a new recording cannot change it.
        voiceUiState.value = VoiceUiState()
        val window = voiceWindow
        viewModelScope.launch { FinishVoiceRecordingAction(audioRecorderController, cancel, this@ChatViewModel, window)() }
    }

    /** Stops the reply being read; any other reply starts reading. */
    fun toggleReadAloud(messageId: Long, text: String) {
        // The when is exhaustive over the three playback states. Tapping the reply that is loading
        // or playing stops it; any other case falls through to speak the tapped reply.
        when (val state = ttsPlaybackController.playbackState.value) {
            is TtsPlaybackState.Loading, is TtsPlaybackState.Playing ->
                if ((state as? TtsPlaybackState.Loading)?.messageId == messageId || (state as? TtsPlaybackState.Playing)?.messageId == messageId) {
                    ttsPlaybackController.stop()
                    return
                }
            TtsPlaybackState.Idle -> Unit
        }
        // A tap reports failures, unlike automatic reading.
        speakAssistantMessage(messageId = messageId, text = text, silentOnFailure = false)
    }

    /** Automatic reading ([silentOnFailure]) fails silently; a tap reports the failure. */
    internal fun speakAssistantMessage(messageId: Long, text: String, silentOnFailure: Boolean) {
        viewModelScope.launch { speakAssistantMessage(ttsPlaybackController, messageId, text, silentOnFailure) }
    }

    // ---- activation ----

    fun openActivationDialog() = activationOverlay.update { it.copy(userOpenedDialog = true, errorMessage = null) }

    fun dismissActivationDialog() =
        activationOverlay.update { it.copy(userOpenedDialog = false, firstLaunchDismissed = true, errorMessage = null) }

    fun clearActivationError() = activationOverlay.update { it.copy(errorMessage = null) }

    fun submitActivationCode(code: String, pin: String?) {
        // Without a manager nothing happens, and isActivating is not set. A null pin is sent as an
        // empty string.
        val manager = activationManager ?: return
        activationOverlay.update { it.copy(isActivating = true, errorMessage = null) }
        viewModelScope.launch { activateWithCode(manager, code, pin.orEmpty()) }
    }

    // ---- memory, facts and the shared knowledge base ----

    private val extractor = memoryExtractor

    fun dismissMissedMemorySaveSignal() {
        extractor?.dismissMissedSaveSignal()
    }

    fun resolveFactConflict(conflictId: Long, accept: Boolean) {
        viewModelScope.launch { resolveFactConflict(factRepository, conflictId, accept, this@ChatViewModel) }
    }

    fun resolveSharedWrite(request: SharedWriteRequest, approve: Boolean) {
        viewModelScope.launch { resolveSharedWrite(kbRepository, request.id, request.threadId, approve) }
    }

    // ---- quote and sketch cards ----

    fun syncQuoteDisplay(display: QuoteResultDisplay, quotesById: Map<Long, QuoteEntity>) =
        syncQuoteDisplayModel(display, quotesById)

    fun openQuoteDetails(display: QuoteResultDisplay) = quoteOverlay.update { it.copy(previewQuote = display) }

    fun closeQuoteDetails() = quoteOverlay.update { it.copy(previewQuote = null) }

    fun openSketchPreview(display: SketchResultDisplay) = quoteOverlay.update { it.copy(previewSketch = display) }

    fun closeSketchPreview() = quoteOverlay.update { it.copy(previewSketch = null) }

    fun closePdfPreview() = quoteOverlay.update { it.copy(pdfPreview = null) }

    fun previewExportedPdf(display: QuoteExportDisplay) = quoteOverlay.update {
        // A missing page count is shown as 1.
        it.copy(pdfPreview = QuotePdfPreviewState(display.filePath, display.fileName, display.pageCount ?: 1))
    }

    fun previewQuotePdf(display: QuoteResultDisplay) = export { service, name, community ->
        val result = service.exportPdf(display, name, community)
        // The preview shows the freshly exported file, with its page count defaulting to 1.
        quoteOverlay.update { it.copy(pdfPreview = QuotePdfPreviewState(result.file.path, result.fileName, result.pageCount ?: 1)) }
    }

    fun shareQuotePdf(display: QuoteResultDisplay) = export { service, name, community ->
        _events.emit(ChatUiEvent.LaunchShareIntent(service.createShareChooserIntent(service.exportPdf(display, name, community))))
    }

    fun exportQuoteExcel(display: QuoteResultDisplay) = export { service, name, community ->
        _events.emit(ChatUiEvent.LaunchShareIntent(service.createShareChooserIntent(service.exportXlsx(display, name, community))))
    }

    fun shareExportedFile(display: QuoteExportDisplay) = export { service, _, _ ->
        val result = service.reopenExport(display, uiState.value.currentClient?.id)
        _events.emit(ChatUiEvent.LaunchShareIntent(service.createShareChooserIntent(result)))
    }

    /** Shares the PDF being previewed. */
    fun sharePdfPreview(state: QuotePdfPreviewState) = export { service, _, _ ->
        val result = QuoteExportResult(QuoteExportFormat.PDF, null, uiState.value.currentClient?.id, File(state.filePath), null, state.fileName, "application/pdf", state.pageCount)
        // The result is rebuilt from the preview state without exporting again. It carries format
        // PDF, the current client id, the preview's file, name and page count, and MIME type
        // application/pdf; the other nullable fields are null.
        _events.emit(ChatUiEvent.LaunchShareIntent(service.createShareChooserIntent(result)))
    }

    fun markQuoteSentToClient(quoteId: Long) {
        // Without a quote facade nothing happens. Otherwise a toast reports either success or the
        // failure's message.
        val facade = quoteFacade ?: return
        viewModelScope.launch {
            runCatching { facade.markSentToClient(quoteId) }
                .onSuccess { _events.emit(ChatUiEvent.ShowToast("已标记为已发给客户")) }
                .onFailure { _events.emit(ChatUiEvent.ShowToast(it.message ?: "标记失败")) }
        }
    }

    private fun export(block: suspend (QuoteExportService, String, String) -> Unit) {
        // Without an export service, a toast is emitted and isExporting is left unchanged.
        val service = quoteExportService ?: run {
            _events.tryEmit(ChatUiEvent.ShowToast("导出服务不可用"))
            return
        }
        // The client is read before launching, and its name and community default to empty
        // strings.
        val client = uiState.value.currentClient
        quoteOverlay.update { it.copy(isExporting = true) }
        viewModelScope.launch {
            // Any failure in the block is caught and shown as a toast with its message.
            runCatching { block(service, client?.name.orEmpty(), client?.community.orEmpty()) }
                .onFailure { _events.emit(ChatUiEvent.ShowToast("导出失败：${it.message.orEmpty()}")) }
            // Cleared after success or failure alike.
            quoteOverlay.update { it.copy(isExporting = false) }
        }
    }

    /**
     * Stops the voice timer, releases the recorder and stops any playback.
     */
    override fun onCleared() {
        voiceTimerJob?.cancel()
        audioRecorderController.release()
        ttsPlaybackController.stop()
    }

    private companion object {
        /**
         * Size of each older-history page, and the threshold for the hasMoreHistory estimate.
         */
        const val PAGE_SIZE = 30
    }
}
