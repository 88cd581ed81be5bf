package com.quatadex.agent.ui.chat

import androidx.compose.foundation.gestures.scrollBy
import androidx.compose.foundation.lazy.LazyListState
import kotlinx.coroutines.flow.FlowCollector

/** Scrolls to the last item when it is out of view, or by the overflow when it extends past the viewport. */
internal class AutoScrollFlowCollector(
    private val listState: LazyListState
) : FlowCollector<Triple<Int, Int, Int>> {
    override suspend fun emit(value: Triple<Int, Int, Int>) {
        val (total, lastVisibleIndex, extraPx) = value
        if (total <= 0) return
        val target = total - 1
        when {
            // Jump to the last item first, because a pixel scroll only helps once that item is
            // laid out.
            lastVisibleIndex < target -> listState.scrollToItem(target)
            // Overflow of 1px or less is ignored as rounding, and canScrollForward stops scrolling
            // past the end.
            extraPx > 1 && listState.canScrollForward ->
                listState.scrollBy(extraPx.toFloat())
        }
    }
}
