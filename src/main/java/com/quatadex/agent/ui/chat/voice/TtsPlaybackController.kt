/*
 * Contract for reading a message aloud, with observable playback state and stop.
 */
package com.quatadex.agent.ui.chat.voice

import kotlinx.coroutines.flow.StateFlow

interface TtsPlaybackController {
    val playbackState: StateFlow<TtsPlaybackState>

    suspend fun speak(messageId: Long, markdownText: String): Result<Unit>

    fun stop()
}
