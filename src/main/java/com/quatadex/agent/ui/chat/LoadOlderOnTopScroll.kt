/*
 * Requests older history when the first item is at index 0, unless no more history exists or a
 * load is already running.
 */
package com.quatadex.agent.ui.chat

import androidx.compose.foundation.lazy.LazyListState

internal suspend fun loadOlderOnTopScroll(
    listState: LazyListState,
    uiState: ChatUiState,
    onLoadOlder: () -> Unit
) {
    if (listState.firstVisibleItemIndex == 0 && uiState.hasMoreHistory && !uiState.isLoadingMore) {
        onLoadOlder()
    }
}
