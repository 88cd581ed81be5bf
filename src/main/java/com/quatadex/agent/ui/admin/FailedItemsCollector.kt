/*
 * Turns each inbox item snapshot into stage counters and a short failed-item list, then writes
 * them into the view model's state. Counts come from the full list by exact stage string, but only
 * the first 20 failed items are mapped for display.
 */
package com.quatadex.agent.ui.admin

import com.quatadex.agent.data.db.entity.InboxItemEntity

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

internal class FailedItemsCollector(
    private val viewModel: AdminViewModel,
) : FlowCollector<List<InboxItemEntity>> {
    override suspend fun emit(items: List<InboxItemEntity>) {
        // The pending count covers both the received and the extracted stages.
        val received = items.count { it.stage == "received" || it.stage == "extracted" }
        val needsClient = items.count { it.stage == "needs_client" }
        val archived = items.count { it.stage == "archived" }
        val failed = items.filter { it.stage == "failed" }
        // update reruns this lambda on contention, so fields written by other collectors survive.
        // With 25 failed items, the count is 25 but only 20 rows show, and a null error class
        // shows as UNKNOWN.
        viewModel._uiState.update { current ->
            val failedUi = failed.take(20).map { item ->
                AdminFailedInboxItemUi(
                    item.id,
                    item.sessionId,
                    item.msgType,
                    item.lastErrorClass ?: "UNKNOWN",
                    item.attempts,
                    // Snippet falls back to the media file name, then to the external id
                    (item.rawText?.ifBlank { null }
                        ?: item.mediaPath?.substringAfterLast('/')
                        ?: item.externalId).take(60),
                )
            }
            current.copy(
                inboxPendingCount = received,
                inboxNeedsClientCount = needsClient,
                inboxArchivedCount = archived,
                inboxFailedCount = failed.size,
                failedInboxItems = failedUi,
            )
        }
    }
}
