/*
 * Backs the Stage 2 persistence contract with Room data access objects. Each call goes straight to
 * InboxDao or ClientDao with the same arguments and returns the DAO's result unchanged. Item
 * queries and updates go to the inbox DAO, and client lookup goes to the client DAO. The class
 * holds no state and adds no checks, so ordering, filtering and limits come entirely from the DAO
 * queries.
 */
package com.quatadex.agent.inbox.stage2

import com.quatadex.agent.data.db.dao.ClientDao
import com.quatadex.agent.data.db.dao.InboxDao
import com.quatadex.agent.data.db.entity.ClientEntity
import com.quatadex.agent.data.db.entity.InboxItemEntity

class RoomStage2Persistence(
    private val inboxDao: InboxDao,
    private val clientDao: ClientDao,
) : Stage2Persistence {
    /**
     * The contract's extraction list is served by the DAO query for attributed items.
     */
    override suspend fun listRunnableExtraction(nowMillis: Long, limit: Int): List<InboxItemEntity> {
        return inboxDao.listRunnableAttributedExtraction(nowMillis = nowMillis, limit = limit)
    }

    override suspend fun listSessionIdsReadyToArchive(nowMillis: Long, limit: Int): List<String> {
        return inboxDao.listSessionIdsReadyToArchive(nowMillis = nowMillis, limit = limit)
    }

    override suspend fun listBySession(sessionId: String): List<InboxItemEntity> {
        return inboxDao.listBySession(sessionId)
    }

    override suspend fun updateStage2Progress(
        id: Long,
        extractStatus: String,
        extractedText: String?,
        stage: String,
        attempts: Int,
        nextAttemptAt: Long,
        lastErrorClass: String?,
    ): Int {
        return inboxDao.updateStage2Progress(
            id = id,
            extractStatus = extractStatus,
            extractedText = extractedText,
            stage = stage,
            attempts = attempts,
            nextAttemptAt = nextAttemptAt,
            lastErrorClass = lastErrorClass,
        )
    }

    /**
     * The nullable DAO result is passed through as is.
     */
    override suspend fun getClientById(clientId: Long): ClientEntity? = clientDao.getById(clientId)

    override suspend fun countAttributedPendingStage2(): Int = inboxDao.countAttributedPendingStage2()

    override suspend fun countAttributedPendingPdfs(): Int = inboxDao.countAttributedPendingPdfs()
}
