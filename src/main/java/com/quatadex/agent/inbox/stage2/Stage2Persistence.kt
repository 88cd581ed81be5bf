/*
 * Storage operations that Stage 2 needs: listing due extraction items and sessions to archive,
 * reading a session's items or a client, writing progress, and counting pending work. Time-based
 * queries take the caller's nowMillis and a row limit.
 */
package com.quatadex.agent.inbox.stage2

import com.quatadex.agent.data.db.entity.ClientEntity
import com.quatadex.agent.data.db.entity.InboxItemEntity

interface Stage2Persistence {
    suspend fun listRunnableExtraction(nowMillis: Long, limit: Int): List<InboxItemEntity>
    suspend fun listSessionIdsReadyToArchive(nowMillis: Long, limit: Int): List<String>
    suspend fun listBySession(sessionId: String): List<InboxItemEntity>
    /**
     * Every progress column is passed together, so callers must also supply the values that stay
     * unchanged.
     */
    suspend fun updateStage2Progress(
        id: Long,
        extractStatus: String,
        extractedText: String?,
        stage: String,
        attempts: Int,
        nextAttemptAt: Long,
        lastErrorClass: String?,
    ): Int
    suspend fun getClientById(clientId: Long): ClientEntity?
    suspend fun countAttributedPendingStage2(): Int
    suspend fun countAttributedPendingPdfs(): Int
}
