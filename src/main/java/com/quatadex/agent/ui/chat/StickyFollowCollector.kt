/*
 * Collects pairs of in-progress and local flags and sets sticky bottom-following to true only when
 * progress is false and local is true, never clearing it; for example, (false, true) sets it,
 * while (true, true) or (false, false) leave it unchanged.
 */
package com.quatadex.agent.ui.chat

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.flow.FlowCollector

private class StickyFollowCollector(
    private val stickyFollowBottom: MutableState<Boolean>,
) : FlowCollector<Pair<Boolean, Boolean>> {
    override suspend fun emit(value: Pair<Boolean, Boolean>) {
        val (inProgress, local) = value
        if (!inProgress && local) {
            stickyFollowBottom.value = true
        }
    }
}
