package com.quatadex.agent.ui.inbox

/** One-shot messages from InboxViewModel to its screen. */
sealed interface InboxUiEvent {
    data class ShowToast(val message: String) : InboxUiEvent
}
