/*
 * Starts microphone recording. On success it resets the voice state to recording at zero seconds
 * and launches a timer coroutine that adds one second per tick, calling
 * finishVoiceRecording(false) once the count reaches 120. If starting fails, a toast shows the
 * error's message or a fallback.
 */
package com.quatadex.agent.ui.chat

import androidx.lifecycle.viewModelScope
import com.quatadex.agent.ui.chat.voice.AudioRecorderController
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

internal suspend fun ChatViewModel.startVoiceRecordingSession(recorder: AudioRecorderController) {
    val recordingResult = recorder.startRecording()
    recordingResult.onSuccess {
        voiceUiState.value = VoiceUiState(true, false, false, 0)
        // Cancelling any earlier timer keeps two loops from incrementing the same counter.
        voiceTimerJob?.cancel()
        voiceTimerJob = viewModelScope.launch(dispatchers.default) {
            // Ticks once per second while recording; stops the recording after 120 seconds.
            while (voiceUiState.value.isRecordingVoice) {
                delay(1000)
                // Rechecked after the sleep so that a recording stopped mid-second does not gain
                // an extra tick.
                if (!voiceUiState.value.isRecordingVoice) break
                val elapsed = voiceUiState.value.voiceElapsedSeconds + 1
                voiceUiState.update { state -> state.copy(voiceElapsedSeconds = elapsed) }
                if (elapsed >= 120) {
                    finishVoiceRecording(false)
                    break
                }
            }
        }
    }.onFailure { throwable ->
        val message = throwable.message ?: "无法开启麦克风录音"
        _events.emit(ChatUiEvent.ShowToast(message))
    }
}
