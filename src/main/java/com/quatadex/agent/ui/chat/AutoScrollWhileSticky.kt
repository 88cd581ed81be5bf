/*
 * Turns each list layout into a triple of item count, last visible index and overflow pixels, and
 * hands it to AutoScrollFlowCollector to scroll toward the newest item. The flag is checked only
 * once, on entry.
 */
package com.quatadex.agent.ui.chat

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshotFlow

/** Nudges the latest message into view while sticky-follow is enabled. */
internal suspend fun autoScrollWhileSticky(
    stickyFollowBottom: MutableState<Boolean>,
    listState: LazyListState
) {
    if (!stickyFollowBottom.value) return
    snapshotFlow {
        val layout = listState.layoutInfo
        val total = layout.totalItemsCount
        val lastVisible = layout.visibleItemsInfo.lastOrNull()
        val viewportEnd = layout.viewportEndOffset - layout.afterContentPadding
        val lastVisibleIndex = lastVisible?.index ?: -1
        val lastVisibleBottom = lastVisible?.let { it.offset + it.size } ?: 0
        // Positive when the last visible item ends past the padded viewport end. For example, a
        // bottom of 1210 against an end of 1200 gives 10.
        val extra = lastVisibleBottom - viewportEnd
        Triple(total, lastVisibleIndex, extra)
    }.collect(AutoScrollFlowCollector(listState))
}
