/*
 * Serves the chat screen's data by passing each call straight to a DAO, with no caching or mapping
 * of its own. The client, thread and message DAOs are required. The compaction, fact-conflict,
 * client-fact and attachment DAOs may be null; their methods then return a flow of one empty list
 * or an empty map instead of failing. Messages are read newest-first: a live page of the latest
 * messages, then older pages fetched with an id cursor.
 */
package com.quatadex.agent.ui.chat

import com.quatadex.agent.data.db.dao.AttachmentDao
import com.quatadex.agent.data.db.dao.ClientDao
import com.quatadex.agent.data.db.dao.ClientFactDao
import com.quatadex.agent.data.db.dao.CompactionDao
import com.quatadex.agent.data.db.dao.FactConflictDao
import com.quatadex.agent.data.db.dao.MessageDao
import com.quatadex.agent.data.db.dao.ThreadDao
import com.quatadex.agent.data.db.entity.AttachmentEntity
import com.quatadex.agent.data.db.entity.ClientEntity
import com.quatadex.agent.data.db.entity.ClientFactEntity
import com.quatadex.agent.data.db.entity.CompactionEventEntity
import com.quatadex.agent.data.db.entity.FactConflictEntity
import com.quatadex.agent.data.db.entity.MessageEntity
import kotlinx.coroutines.flow.Flow

/**
 * The four optional DAOs default to null, so callers can build this with only the three required
 * ones.
 */
class RoomChatUiDataSource(
    private val clientDao: ClientDao,
    private val threadDao: ThreadDao,
    private val messageDao: MessageDao,
    private val compactionDao: CompactionDao? = null,
    private val factConflictDao: FactConflictDao? = null,
    private val clientFactDao: ClientFactDao? = null,
    private val attachmentDao: AttachmentDao? = null,
) : ChatUiDataSource {
    override fun observeClients(): Flow<List<ClientEntity>> = clientDao.observeAll()

    override fun observeLatestMessages(threadId: Long, limit: Int): Flow<List<MessageEntity>> {
        return messageDao.observeLatestDesc(threadId = threadId, limit = limit)
    }

    override suspend fun listOlderMessages(threadId: Long, beforeId: Long, limit: Int): List<MessageEntity> {
        return messageDao.listPageDesc(threadId = threadId, beforeId = beforeId, limit = limit)
    }

    /**
     * Returns null when getById finds no thread.
     */
    override suspend fun getThreadClientId(threadId: Long): Long? {
        return threadDao.getById(threadId)?.clientId
    }

    override suspend fun getClient(clientId: Long): ClientEntity? {
        return clientDao.getById(clientId)
    }

    override fun observeCompactionEvents(threadId: Long): Flow<List<CompactionEventEntity>> {
        // flowOf emits the single empty list and then completes, so collectors get no later
        // updates.
        return compactionDao?.observeEvents(threadId) ?: kotlinx.coroutines.flow.flowOf(emptyList())
    }

    override fun observeOpenFactConflicts(clientId: Long): Flow<List<FactConflictEntity>> {
        return factConflictDao?.observeOpenByClient(clientId) ?: kotlinx.coroutines.flow.flowOf(emptyList())
    }

    override fun observeClientFacts(clientId: Long): Flow<List<ClientFactEntity>> {
        return clientFactDao?.observeByClient(clientId) ?: kotlinx.coroutines.flow.flowOf(emptyList())
    }

    override suspend fun updateClientStatus(clientId: Long, status: String, updatedAt: Long): Int {
        return clientDao.updateStatus(clientId, status, updatedAt)
    }

    override suspend fun listAttachmentsByMessageIds(messageIds: List<Long>): Map<Long, List<AttachmentEntity>> {
        // An empty id list returns at once, before any DAO query.
        if (messageIds.isEmpty()) {
            return emptyMap()
        }
        val dao = attachmentDao ?: return emptyMap()
        val attachments = dao.listByMessageIds(messageIds)
        // Attachments a and b on message 5 and c on message 7 give {5=[a,b], 7=[c]}; ids with no
        // attachments get no key.
        return attachments.groupBy { it.messageId }
    }
}
