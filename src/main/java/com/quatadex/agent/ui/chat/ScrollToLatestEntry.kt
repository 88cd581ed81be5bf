/*
 * Animates the list to the index just past the last timeline entry, counting one extra leading row
 * when more history exists.
 */
package com.quatadex.agent.ui.chat

import androidx.compose.foundation.lazy.LazyListState

internal suspend fun scrollToLatestEntry(
    uiState: ChatUiState,
    timelineEntries: List<ChatTimelineEntry>,
    listState: LazyListState,
) {
    val headerItems = if (uiState.hasMoreHistory) 1 else 0
    // Example: 5 entries with more history gives 5 + 1 = index 6.
    val targetIndex = (timelineEntries.size + headerItems).coerceAtLeast(0)
    listState.animateScrollToItem(targetIndex)
}
