/*
 * Feeds raw log entries into admin state and suspends until cancelled.
 */
package com.quatadex.agent.ui.admin

import com.quatadex.agent.inbox.ilink.ILinkRawLogBuffer

suspend fun ILinkRawLogBuffer.collectRawLogEntries(
    viewModel: AdminViewModel,
): Nothing = entriesFlow.collect(RawLogCollector(viewModel))
