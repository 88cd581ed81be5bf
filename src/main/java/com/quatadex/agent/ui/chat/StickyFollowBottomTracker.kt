/*
 * Watches layout and scroll state and keeps the sticky-follow flag in step: a user scroll away
 * from the bottom clears it, and reaching the bottom sets it.
 */
package com.quatadex.agent.ui.chat

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshotFlow

/** Tracks whether new content should keep following the latest message. */
internal suspend fun trackStickyFollowBottom(
    listState: LazyListState,
    snapBackTolerancePx: Float,
    stickyFollowBottom: MutableState<Boolean>
) {
    snapshotFlow {
        val layout = listState.layoutInfo
        val total = layout.totalItemsCount
        val lastVisible = layout.visibleItemsInfo.lastOrNull()
        val viewportEnd = layout.viewportEndOffset - layout.afterContentPadding
        // An empty list counts as at bottom. Otherwise the last item must be visible and end
        // within the tolerance past the viewport end; an end of 1000 with tolerance 24 accepts
        // bottoms up to 1024.
        val estimatedAtBottom =
            total <= 0 || (lastVisible != null &&
                lastVisible.index >= total - 1 &&
                (lastVisible.offset + lastVisible.size) <= viewportEnd + snapBackTolerancePx)
        listState.isScrollInProgress to estimatedAtBottom
    }.collect { (isScrolling, estimatedAtBottom) ->
        when {
            // Clearing needs an active scroll, so content growing below the viewport while idle
            // leaves the flag as it was.
            isScrolling && !estimatedAtBottom -> stickyFollowBottom.value = false
            estimatedAtBottom -> stickyFollowBottom.value = true
            else -> Unit
        }
    }
}
