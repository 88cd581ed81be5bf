/*
 * Defines the data contract the chat UI reads from: Flow methods for observed lists, and suspend
 * methods for one-off lookups and writes. Only five members are abstract; the rest default to
 * empty results or 0, so an implementation may omit them.
 */
package com.quatadex.agent.ui.chat

import com.quatadex.agent.data.db.entity.AttachmentEntity
import com.quatadex.agent.data.db.entity.ClientEntity
import com.quatadex.agent.data.db.entity.ClientFactEntity
import com.quatadex.agent.data.db.entity.CompactionEventEntity
import com.quatadex.agent.data.db.entity.FactConflictEntity
import com.quatadex.agent.data.db.entity.MessageEntity
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flowOf

interface ChatUiDataSource {
    fun observeClients(): Flow<List<ClientEntity>>
    fun observeLatestMessages(threadId: Long, limit: Int): Flow<List<MessageEntity>>
    /**
     * The default emits one empty list and then completes, so collectors see no events instead of
     * waiting.
     */
    fun observeCompactionEvents(threadId: Long): Flow<List<CompactionEventEntity>> = flowOf(emptyList())
    fun observeOpenFactConflicts(clientId: Long): Flow<List<FactConflictEntity>> = flowOf(emptyList())
    fun observeClientFacts(clientId: Long): Flow<List<ClientFactEntity>> = flowOf(emptyList())
    suspend fun getClient(clientId: Long): ClientEntity?
    suspend fun getThreadClientId(threadId: Long): Long?
    suspend fun updateClientStatus(clientId: Long, status: String, updatedAt: Long): Int = 0
    suspend fun listOlderMessages(threadId: Long, beforeId: Long, limit: Int): List<MessageEntity>
    /**
     * The default returns an empty map, so no message id gets attachments.
     */
    suspend fun listAttachmentsByMessageIds(messageIds: List<Long>): Map<Long, List<AttachmentEntity>> = emptyMap()
}
