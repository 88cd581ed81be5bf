/*
 * Stops recording and turns the outcome into a toast or into transcribed text added to a chat
 * window's draft. A recorded file goes to the view model's LLM client while voiceUiState marks
 * transcription in progress, and the file is deleted on every recorded path.
 */
package com.quatadex.agent.ui.chat

import com.quatadex.agent.ui.chat.voice.AudioRecorderController
import com.quatadex.agent.ui.chat.voice.VoiceRecordingOutcome
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.flow.update

internal class FinishVoiceRecordingAction(
    private val recorder: AudioRecorderController,
    private val cancelled: Boolean,
    private val viewModel: ChatViewModel,
    private val window: ChatViewModel.Window,
) {
    suspend operator fun invoke() {
        // The cancelled flag is passed to the recorder, which decides the outcome; each branch
        // handles one outcome kind.
        when (val outcome = recorder.stopAndConsumeRecording(cancelled)) {
            VoiceRecordingOutcome.Cancelled -> viewModel._events.emit(ChatUiEvent.ShowToast("已取消语音输入"))
            VoiceRecordingOutcome.TooShort -> viewModel._events.emit(ChatUiEvent.ShowToast("说话时间太短，请按住后再说"))
            is VoiceRecordingOutcome.Failed -> viewModel._events.emit(ChatUiEvent.ShowToast(outcome.message))
            is VoiceRecordingOutcome.Recorded -> {
                val client = viewModel.llmClient
                if (client == null) {
                    // The file is deleted here because this early return comes before the try, so
                    // the finally block below never runs.
                    runCatching { outcome.audioFile.delete() }
                    viewModel._events.emit(ChatUiEvent.ShowToast("尚未连接语音识别服务"))
                    return
                }
                viewModel.voiceUiState.update { it.copy(isTranscribingVoice = true) }
                try {
                    val transcript = client.transcribe(outcome.audioFile, outcome.mimeType).trim()
                    if (transcript.isEmpty()) {
                        viewModel._events.emit(ChatUiEvent.ShowToast("未识别到清晰语音，请重试"))
                    } else {
                        viewModel.updateDraft(window) { draft ->
                            val mergedText = if (draft.text.isBlank()) {
                                transcript
                            } else {
                                // Trailing whitespace is trimmed and one space is added before the
                                // transcript, so "hi  " plus "there" becomes "hi there".
                                draft.text.trimEnd() + " " + transcript
                            }
                            draft.copy(text = mergedText)
                        }
                    }
                } catch (throwable: Throwable) {
                    // Cancellation is rethrown so the coroutine stops; the finally block still
                    // deletes the file and clears the flag.
                    if (throwable is CancellationException) throw throwable
                    val message = throwable.message.orEmpty()
                    // Errors whose message contains HTTP 400 or Bad Request, in any case, get a
                    // different hint; all other errors get the generic retry toast.
                    val userMessage = if (
                        message.contains("HTTP 400", ignoreCase = true) ||
                        message.contains("Bad Request", ignoreCase = true)
                    ) {
                        "没听清，请靠近手机再说一次"
                    } else {
                        "没听清，请再说一次"
                    }
                    viewModel._events.emit(ChatUiEvent.ShowToast(userMessage))
                } finally {
                    runCatching { outcome.audioFile.delete() }
                    viewModel.voiceUiState.update { it.copy(isTranscribingVoice = false) }
                }
            }
        }
    }
}
