/*
 * Watches nested scroll events and clears the shared follow-bottom flag when the user drags toward
 * older messages. It consumes no scroll itself.
 */
package com.quatadex.agent.ui.chat

import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.nestedscroll.NestedScrollConnection
import androidx.compose.ui.input.nestedscroll.NestedScrollSource

internal class UserScrollTracker(
    private val stickyFollowBottomDelegate: MutableState<Boolean>,
) : NestedScrollConnection {
    /**
     * Runs before the list scrolls, so the flag changes ahead of the list moving.
     */
    override fun onPreScroll(available: Offset, source: NestedScrollSource): Offset {
        // A user drag towards older messages stops following the bottom.
        if (source == NestedScrollSource.UserInput && available.y > 0f) {
            // Nothing here sets the flag back to true.
            stickyFollowBottomDelegate.value = false
        }
        // Consuming nothing leaves the whole delta to the list, so scrolling behaves as usual.
        return Offset.Zero
    }
}
