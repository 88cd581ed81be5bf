/*
 * Runs a suspending block inside one Room transaction on DreamDatabase, so its writes commit or
 * roll back together.
 */
package com.quatadex.agent.quote

import androidx.room.withTransaction

import com.quatadex.agent.data.db.DreamDatabase

/** 把事务块提交到 [DreamDatabase] 的 withTransaction。 */
class RoomQuoteTransactionRunner(
    private val database: DreamDatabase,
) : QuoteTransactionRunner {

    override suspend fun <T> runInTransaction(block: suspend () -> T): T {
        return database.withTransaction(block)
    }
}
