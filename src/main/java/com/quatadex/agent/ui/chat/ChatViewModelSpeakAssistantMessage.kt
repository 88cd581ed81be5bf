/*
 * Speaks an assistant message through the TTS controller. On failure, unless silentOnFailure is
 * set, it emits a toast with the exception message, or a fixed hint when there is none.
 */
package com.quatadex.agent.ui.chat

import com.quatadex.agent.ui.chat.voice.TtsPlaybackController

internal suspend fun ChatViewModel.speakAssistantMessage(
    controller: TtsPlaybackController,
    messageId: Long,
    content: String,
    silentOnFailure: Boolean,
) {
    val result = controller.speak(messageId, content)
    if (result.isFailure && !silentOnFailure) {
        val reason = result.exceptionOrNull()?.message ?: "请检查 TTS 模型配置"
        _events.emit(ChatUiEvent.ShowToast("朗读失败：$reason"))
    }
}
