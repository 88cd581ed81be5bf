/*
 * Backs MemoryTransactionRunner with Room's transaction support on DreamDatabase.
 */
package com.quatadex.agent.memory

import androidx.room.withTransaction
import com.quatadex.agent.data.db.DreamDatabase

/**
 * `MemoryTransactionRunner` 的正式实现：委托给 `RoomDatabase.withTransaction`。
 */
class RoomMemoryTransactionRunner(
    private val database: DreamDatabase,
) : MemoryTransactionRunner {
    /**
     * Room's withTransaction commits when block returns and rolls back and rethrows if it throws.
     */
    override suspend fun <T> runInTransaction(block: suspend () -> T): T =
        database.withTransaction(block)
}
