/*
 * Mirrors each emitted paused flag into inboxProcessingPaused and leaves all other state fields
 * untouched.
 */
package com.quatadex.agent.ui.admin

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

internal class InboxPausedCollector(
    private val viewModel: AdminViewModel,
) : FlowCollector<Boolean> {
    override suspend fun emit(paused: Boolean) {
        viewModel._uiState.update { it.copy(inboxProcessingPaused = paused) }
    }
}
