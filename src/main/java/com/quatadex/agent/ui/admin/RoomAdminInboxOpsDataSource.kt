/*
 * Serves the admin inbox screen by forwarding each read or action to the inbox DAO, the budget
 * guard or the stage-2 coordinator. The item list and today's budget usage arrive as flows.
 * Retrying a failed item and running stage 2 now are suspend calls.
 */
package com.quatadex.agent.ui.admin

import com.quatadex.agent.data.db.dao.InboxDao
import com.quatadex.agent.data.db.entity.InboxItemEntity
import com.quatadex.agent.inbox.BudgetGuard
import com.quatadex.agent.inbox.Stage2BudgetUsage
import com.quatadex.agent.inbox.stage2.InboxStage2Coordinator
import com.quatadex.agent.inbox.stage2.Stage2RunSummary
import kotlinx.coroutines.flow.Flow

/**
 * [AdminInboxOpsDataSource] 的 Room 实现。纯透传 [InboxDao] / [BudgetGuard] /
 * [InboxStage2Coordinator]，不加逻辑。
 */
internal class RoomAdminInboxOpsDataSource(
    private val inboxDao: InboxDao,
    private val budgetGuard: BudgetGuard,
    private val stage2Coordinator: InboxStage2Coordinator,
) : AdminInboxOpsDataSource {
    override fun observeAllItems(): Flow<List<InboxItemEntity>> = inboxDao.observeAll()
    override fun observeTodayUsage(): Flow<Stage2BudgetUsage> = budgetGuard.observeTodayUsage()
    /**
     * The DAO's Int result goes back to the caller unchanged.
     */
    override suspend fun retryFailedItem(itemId: Long): Int = inboxDao.resetFailedItem(itemId)
    /**
     * ignoreBatchLimit passes straight to the coordinator's manual run, and its summary is
     * returned as is.
     */
    override suspend fun triggerStage2Now(ignoreBatchLimit: Boolean): Stage2RunSummary =
        stage2Coordinator.runManualNow(ignoreBatchLimit = ignoreBatchLimit)

    override fun enqueueStage2IfNeeded() = stage2Coordinator.enqueueIfNeeded()
}
