/*
 * Models text-to-speech playback as idle, or loading or playing for one message id.
 */
package com.quatadex.agent.ui.chat.voice

sealed interface TtsPlaybackState {
    data object Idle : TtsPlaybackState
    data class Loading(val messageId: Long) : TtsPlaybackState
    data class Playing(val messageId: Long) : TtsPlaybackState
}
