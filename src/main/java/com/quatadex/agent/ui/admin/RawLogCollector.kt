/*
 * Replaces inboxRawLogs with each emitted entry list as a whole, while update keeps concurrent
 * changes to other fields.
 */
package com.quatadex.agent.ui.admin

import com.quatadex.agent.inbox.ilink.ILinkRawLogEntry

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

internal class RawLogCollector(
    private val viewModel: AdminViewModel,
) : FlowCollector<List<ILinkRawLogEntry>> {
    override suspend fun emit(entries: List<ILinkRawLogEntry>) {
        viewModel._uiState.update { it.copy(inboxRawLogs = entries) }
    }
}
