/*
 * Backs the sketch studio screen: user edits go into a private draft state flow, which is combined
 * with the client list, the generation job state and the history into one UI state stream.
 * Generation, cancellation and history all live in SketchStudioService, and the view model only
 * forwards the draft values to it. One-off effects such as toasts, the microphone permission
 * request and chat navigation go out through a separate events flow. Voice input is a
 * press/release pair. Two plain fields coordinate it with the asynchronous recorder start, and a
 * finished recording is transcribed and appended to the prompt.
 */
package com.quatadex.agent.ui.sketch

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.quatadex.agent.chat.AttachmentDraft
import com.quatadex.agent.chat.ChatService
import com.quatadex.agent.chat.UserInput
import com.quatadex.agent.core.common.DefaultDispatchersProvider
import com.quatadex.agent.core.common.DispatchersProvider
import com.quatadex.agent.core.storage.DataPaths
import com.quatadex.agent.llm.LlmClient
import com.quatadex.agent.sketch.SketchHistoryRecord
import com.quatadex.agent.sketch.SketchJobState
import com.quatadex.agent.sketch.SketchStudioService
import com.quatadex.agent.tools.builtin.SketchResultDisplay
import com.quatadex.agent.ui.chat.voice.AudioRecorderController
import com.quatadex.agent.ui.chat.voice.VoiceRecordingOutcome
import java.io.File
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update

class SketchStudioViewModel(
    private val service: SketchStudioService,
    private val chatService: ChatService,
    private val llmClient: LlmClient,
    private val audioRecorderController: AudioRecorderController,
    private val dataPaths: DataPaths,
    clientSource: SketchStudioClientSource = SketchStudioClientSource { flowOf(emptyList()) },
    private val initialClientId: Long? = null,
    private val returnThreadId: Long? = null,
    private val dispatchers: DispatchersProvider = DefaultDispatchersProvider(),
) : ViewModel() {

    private data class DraftState(
        val selectedClientId: Long? = null,
        val referenceImagePaths: List<String> = emptyList(),
        val selectedAreas: Set<String> = emptySet(),
        val selectedStyle: String? = null,
        val promptInput: String = "",
        val selectedHistoryRecord: SketchHistoryRecord? = null,
        val isVoiceRecording: Boolean = false,
        val isTranscribingVoice: Boolean = false,
        val previewingSketch: SketchResultDisplay? = null,
        val errorMessage: String? = null,
    )

    // Holds only screen-local choices; job progress and history come from the service, so this
    // never duplicates them.
    private val draft = MutableStateFlow(DraftState(selectedClientId = initialClientId))

    // These two fields are touched only from main-thread callers and viewModelScope.launch without
    // a dispatcher, so they are not synchronised.
    private var voiceStarting = false
    private var pendingVoiceRelease: Boolean? = null

    // Has no replay, so events emitted while nothing collects are not redelivered; tryEmit drops
    // an event instead of suspending once the 16-slot buffer is full.
    private val _events = MutableSharedFlow<SketchStudioEvent>(extraBufferCapacity = 16)
    val events: SharedFlow<SketchStudioEvent> = _events.asSharedFlow()

    // The record shown uses the first available of three: an explicit history selection, then the
    // record of a completed job, then the first history entry. A draft error message takes
    // precedence over a failed job's message.
    val uiState: StateFlow<SketchStudioUiState> = combine(
        clientSource.observeClients(),
        draft,
        service.state,
        service.history,
    ) { clients, state, serviceState, history ->
        val displayHistoryRecord = state.selectedHistoryRecord
            ?: (serviceState as? SketchJobState.Completed)?.record
            ?: history.firstOrNull()
        SketchStudioUiState(
            clients = clients,
            selectedClientId = state.selectedClientId,
            referenceImagePaths = state.referenceImagePaths,
            selectedAreas = state.selectedAreas,
            selectedStyle = state.selectedStyle,
            promptInput = state.promptInput,
            jobState = serviceState,
            activeRecord = displayHistoryRecord,
            history = history,
            isVoiceRecording = state.isVoiceRecording,
            isTranscribingVoice = state.isTranscribingVoice,
            previewingSketch = state.previewingSketch,
            errorMessage = state.errorMessage
                ?: (serviceState as? SketchJobState.Failed)?.message,
        )
    }.stateIn(
        scope = viewModelScope,
        started = SharingStarted.WhileSubscribed(5_000),
        initialValue = SketchStudioUiState(selectedClientId = initialClientId),
    )

    fun selectClient(clientId: Long?) {
        draft.update { it.copy(selectedClientId = clientId) }
    }

    fun updatePromptInput(text: String) {
        // Editing any input clears a previous failure, so its message stops showing once the user
        // changes the request.
        service.clearFailure()
        draft.update { it.copy(promptInput = text) }
    }

    fun toggleAreaPreset(area: String) {
        service.clearFailure()
        draft.update { state ->
            val areas = if (state.selectedAreas.contains(area)) state.selectedAreas - area else state.selectedAreas + area
            state.copy(selectedAreas = areas)
        }
    }

    fun toggleStylePreset(style: String) {
        service.clearFailure()
        draft.update {
            it.copy(selectedStyle = if (it.selectedStyle == style) null else style)
        }
    }

    fun addReferenceImagePaths(paths: List<String>) {
        val valid = paths.filter { File(it).isFile }
        if (valid.isNotEmpty()) {
            // Keeps at most two distinct reference images.
            draft.update {
                // Existing entries keep their place and new ones are appended, so with [a] and an
                // added [b, a, c] the list becomes [a, b] and c is dropped.
                it.copy(referenceImagePaths = (it.referenceImagePaths + valid).distinct().take(2))
            }
        }
    }

    fun removeReferenceImage(path: String) {
        draft.update { it.copy(referenceImagePaths = it.referenceImagePaths.filter { p -> p != path }) }
    }

    fun startGeneration() {
        // Reads the combined snapshot rather than draft because the client name comes from the
        // observed client list.
        val current = uiState.value
        // Clearing the pinned record lets the displayed record fall through to the completed job's
        // record when the new run finishes.
        draft.update { it.copy(selectedHistoryRecord = null) }
        service.startGeneration(
            userPrompt = current.promptInput,
            selectedAreas = current.selectedAreas,
            selectedStyle = current.selectedStyle,
            referenceImagePaths = current.referenceImagePaths,
            clientId = current.selectedClientId,
            clientName = current.selectedClient?.name,
        )
    }

    fun cancelGeneration() {
        service.cancelGeneration()
    }

    fun selectHistoryRecord(record: SketchHistoryRecord) {
        draft.update { it.copy(selectedHistoryRecord = record) }
    }

    fun refineFromRecord(record: SketchHistoryRecord) {
        // Prefers the result file and falls back to the archived copy only when the result no
        // longer exists on disk.
        val file = File(record.resultFilePath).takeIf { it.isFile }
            ?: record.archiveFilePath?.let { File(it) }?.takeIf { it.isFile }
        if (file == null) {
            _events.tryEmit(SketchStudioEvent.ShowToast("图片文件不存在"))
            return
        }
        // Refinement replaces all reference images with this single picture and empties the
        // prompt, and it keeps the current client when the record has none.
        draft.update {
            it.copy(
                selectedClientId = record.clientId ?: it.selectedClientId,
                referenceImagePaths = listOf(file.absolutePath),
                promptInput = "",
            )
        }
        _events.tryEmit(SketchStudioEvent.ShowToast("已放进现场图，说说想改哪里"))
    }

    fun openFullscreenPreview(record: SketchHistoryRecord) {
        draft.update {
            it.copy(
                previewingSketch = SketchResultDisplay(
                    title = record.title,
                    prompt = record.userPrompt.ifBlank { record.builtPrompt },
                    filePath = record.resultFilePath,
                    fileName = File(record.resultFilePath).name,
                    archivePath = record.archiveFilePath,
                    createdAt = record.createdAtMillis,
                ),
            )
        }
    }

    fun dismissFullscreenPreview() {
        draft.update { it.copy(previewingSketch = null) }
    }

    fun sendRecordToClientChat(record: SketchHistoryRecord) {
        // A record's own client wins over the screen's current selection.
        val clientId = record.clientId ?: draft.value.selectedClientId
        sendRecordToChat(record, clientId)
    }

    fun sendRecordToChat(record: SketchHistoryRecord, targetClientId: Long?) {
        val file = File(record.resultFilePath).takeIf { it.isFile }
            ?: record.archiveFilePath?.let { File(it) }?.takeIf { it.isFile }
        if (file == null) {
            _events.tryEmit(SketchStudioEvent.ShowToast("效果图文件不存在"))
            return
        }
        viewModelScope.launch(dispatchers.io) {
            // Only a positive id counts as a client; null, zero or negative ids go to the global
            // thread. A null result from the client branch also falls back to the global thread.
            val isClientScene = targetClientId != null && targetClientId > 0L
            val thread = if (targetClientId != null && targetClientId > 0L) {
                chatService.getOrCreateClientThread(targetClientId)
            } else {
                null
            } ?: chatService.getOrCreateGlobalThread()
            val threadId = thread.id
            val text = if (isClientScene) {
                "这是刚画好的装修意向效果图（${record.title}），请结合客户情况帮我看看下一步沟通话术或大致费用建议。"
            } else {
                "这是刚画好的装修意向效果图（${record.title}），帮我看看整体效果、材料工艺建议或大致参考预算。"
            }
            // The attachment is always labelled image/png, and the path is passed both as a plain
            // path and as an attachment draft.
            chatService.send(
                threadId,
                UserInput(
                    text = text,
                    attachmentPaths = listOf(file.absolutePath),
                    attachments = listOf(
                        AttachmentDraft(
                            path = file.absolutePath,
                            mime = "image/png",
                        ),
                    ),
                ),
            )
            // Navigation is emitted only after send returns, so the opened thread already contains
            // the message.
            _events.emit(SketchStudioEvent.OpenChatThread(threadId))
        }
    }

    fun onVoiceButtonPressed() {
        // Ignores presses while a recording or transcription is in progress, so only one recording
        // pipeline runs at a time.
        if (draft.value.isTranscribingVoice || draft.value.isVoiceRecording) return
        voiceStarting = true
        // Drops any release left over from an earlier press before a new start begins.
        pendingVoiceRelease = null
        viewModelScope.launch {
            val startResult = audioRecorderController.startRecording()
            voiceStarting = false
            if (startResult.isFailure) {
                pendingVoiceRelease = null
                val message = startResult.exceptionOrNull()?.message ?: "无法启动录音"
                // A failure message containing the permission keyword becomes a permission
                // request, and any other failure is shown as a toast.
                if (message.contains("权限")) {
                    _events.emit(SketchStudioEvent.RequestMicPermission)
                } else {
                    _events.emit(SketchStudioEvent.ShowToast(message))
                }
                return@launch
            }
            // Set only after the recorder has started. A release that arrived while the recorder
            // was starting is applied here.
            draft.update { it.copy(isVoiceRecording = true) }
            // For example, if the user lets go before startRecording returns, the release stored
            // its cancelled flag. It is replayed here through the normal stop path now that
            // isVoiceRecording is true.
            pendingVoiceRelease?.let { pendingCancelled ->
                pendingVoiceRelease = null
                onVoiceButtonReleased(pendingCancelled)
            }
        }
    }

    fun onVoiceButtonReleased(cancelled: Boolean) {
        // A release during the start window is only remembered, because there is nothing to stop
        // yet. A release with no start in progress is ignored.
        if (!draft.value.isVoiceRecording) {
            if (voiceStarting) pendingVoiceRelease = cancelled
            return
        }
        viewModelScope.launch {
            // The flag is cleared before the suspending stop call, so a duplicate release arriving
            // meanwhile returns early instead of stopping twice.
            draft.update { it.copy(isVoiceRecording = false) }
            when (val outcome = audioRecorderController.stopAndConsumeRecording(cancelled)) {
                VoiceRecordingOutcome.Cancelled -> Unit
                VoiceRecordingOutcome.TooShort -> {
                    _events.emit(SketchStudioEvent.ShowToast("说话时间太短"))
                }
                is VoiceRecordingOutcome.Failed -> {
                    _events.emit(SketchStudioEvent.ShowToast(outcome.message))
                }
                is VoiceRecordingOutcome.Recorded -> transcribeAndAppend(outcome)
            }
        }
    }

    // Runs inside the release coroutine, so the recording flag is already false while the
    // transcribing flag is set.
    private suspend fun transcribeAndAppend(recorded: VoiceRecordingOutcome.Recorded) {
        draft.update { it.copy(isTranscribingVoice = true) }
        try {
            try {
                val transcript = withContext(dispatchers.io) {
                    llmClient.transcribe(recorded.audioFile, recorded.mimeType).trim()
                }
                if (transcript.isNotEmpty()) {
                    draft.update {
                        // A non-blank prompt has trailing whitespace trimmed and the transcript
                        // appended after a full-width comma, so "A " plus "B" gives "A，B".
                        val prompt = if (it.promptInput.isBlank()) transcript else "${it.promptInput.trimEnd()}，$transcript"
                        it.copy(promptInput = prompt)
                    }
                } else {
                    _events.emit(SketchStudioEvent.ShowToast("未识别到清晰语音"))
                }
            } catch (e: Throwable) {
                val raw = e.message ?: ""
                val message = when {
                    // An HTTP 400 or Bad Request message is treated as unclear audio and asks the
                    // user to speak again closer to the phone. Every other error gets a generic
                    // retry message.
                    raw.contains("HTTP 400", ignoreCase = true) || raw.contains("Bad Request", ignoreCase = true) -> "没听清，请靠近手机再说一次"
                    else -> "语音识别失败，请重试"
                }
                _events.emit(SketchStudioEvent.ShowToast(message))
            }
        } finally {
            // The temporary audio file is deleted and the flag reset on every path, including
            // errors. runCatching keeps a failed delete from skipping the reset.
            runCatching { recorded.audioFile.delete() }
            draft.update { it.copy(isTranscribingVoice = false) }
        }
    }

    override fun onCleared() {
        // Releases the recorder when the view model goes away, so a recording left running is not
        // leaked.
        audioRecorderController.release()
        super.onCleared()
    }
}
