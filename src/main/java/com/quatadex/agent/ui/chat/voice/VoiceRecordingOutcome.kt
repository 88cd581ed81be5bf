/*
 * Describes how a voice recording attempt ended: a recorded file with its MIME type and duration,
 * too short, cancelled, or failed with a message.
 */
package com.quatadex.agent.ui.chat.voice

import java.io.File

sealed interface VoiceRecordingOutcome {
    data class Recorded(
        val audioFile: File,
        val mimeType: String,
        val durationMs: Long,
        val isFallbackSample: Boolean = false
    ) : VoiceRecordingOutcome

    data object TooShort : VoiceRecordingOutcome
    data object Cancelled : VoiceRecordingOutcome
    data class Failed(val message: String) : VoiceRecordingOutcome
}
