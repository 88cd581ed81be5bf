/*
 * Turns sticky-follow on whenever a streaming message id is present, and never turns it off.
 */
package com.quatadex.agent.ui.chat

import androidx.compose.runtime.MutableState

internal suspend fun setStickyFollowOnStreamStart(
    uiState: ChatUiState,
    stickyFollowBottom: MutableState<Boolean>
) {
    if (uiState.streamingMessageId != null) {
        stickyFollowBottom.value = true
    }
}
