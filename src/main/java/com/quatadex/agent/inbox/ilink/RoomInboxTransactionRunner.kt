package com.quatadex.agent.inbox.ilink

import androidx.room.withTransaction
import com.quatadex.agent.data.db.DreamDatabase

/** 把事务块提交到 [DreamDatabase] 的 withTransaction。 */
class RoomInboxTransactionRunner(
    private val database: DreamDatabase,
) : InboxTransactionRunner {
    /**
     * Room rolls back everything the block wrote if the block throws.
     */
    override suspend fun <T> runInTransaction(block: suspend () -> T): T =
        database.withTransaction(block)
}
