package com.quatadex.agent.ui.inbox

/** One-shot messages from WeChatBindViewModel to its screen. */
sealed interface WeChatBindUiEvent {
    data class ShowToast(val message: String) : WeChatBindUiEvent
}
