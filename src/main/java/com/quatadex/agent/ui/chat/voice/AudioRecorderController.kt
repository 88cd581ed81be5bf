/*
 * Declares voice recording: start, then stop with a cancelled flag to get a VoiceRecordingOutcome,
 * then release.
 */
package com.quatadex.agent.ui.chat.voice

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

interface AudioRecorderController {
    /** Recording amplitude; defaults to a constant 0. */
    val amplitudeFlow: StateFlow<Float> get() = MutableStateFlow(0f).asStateFlow()

    suspend fun startRecording(): Result<Unit>
    suspend fun stopAndConsumeRecording(cancelled: Boolean): VoiceRecordingOutcome
    fun release()
}
