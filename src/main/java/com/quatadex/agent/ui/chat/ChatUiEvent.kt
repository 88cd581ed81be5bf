/*
 * Closed set of UI commands for the chat screen: scrolling, closing the drawer, sharing an Intent,
 * showing a toast.
 */
package com.quatadex.agent.ui.chat

import android.content.Intent

sealed interface ChatUiEvent {
    data object ScrollToLatest : ChatUiEvent
    data class ScrollToMessage(val messageId: Long) : ChatUiEvent
    data object CloseDrawer : ChatUiEvent
    data class LaunchShareIntent(val intent: Intent) : ChatUiEvent
    data class ShowToast(val message: String) : ChatUiEvent
}
