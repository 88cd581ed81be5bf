/*
 * Voice-input flags and elapsed recording seconds for chat, defaulting to idle.
 */
package com.quatadex.agent.ui.chat

internal data class VoiceUiState(
    val isRecordingVoice: Boolean = false,
    val isCancellingVoice: Boolean = false,
    val isTranscribingVoice: Boolean = false,
    val voiceElapsedSeconds: Int = 0,
)
