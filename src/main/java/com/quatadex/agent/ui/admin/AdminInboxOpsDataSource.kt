/*
 * Inbox operations for admin use: flows of today's stage-2 budget usage and of all items, retrying
 * one failed item, and either queuing stage 2 or running it at once for a summary.
 */
package com.quatadex.agent.ui.admin

import com.quatadex.agent.data.db.entity.InboxItemEntity
import com.quatadex.agent.inbox.Stage2BudgetUsage
import com.quatadex.agent.inbox.stage2.Stage2RunSummary
import kotlinx.coroutines.flow.Flow

internal interface AdminInboxOpsDataSource {
    fun observeTodayUsage(): Flow<Stage2BudgetUsage>
    fun observeAllItems(): Flow<List<InboxItemEntity>>
    suspend fun retryFailedItem(itemId: Long): Int
    fun enqueueStage2IfNeeded()
    suspend fun triggerStage2Now(ignoreBatchLimit: Boolean): Stage2RunSummary
}
