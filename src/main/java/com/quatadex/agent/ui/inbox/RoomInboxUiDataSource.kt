/*
 * Adapts Room DAOs and ChatService to InboxUiDataSource: the three observe methods return DAO
 * flows unchanged, while the two suspend methods write through, assigning sessions on InboxDao and
 * creating clients via ChatService.
 */
package com.quatadex.agent.ui.inbox

import com.quatadex.agent.chat.ChatService
import com.quatadex.agent.data.db.dao.ClientDao
import com.quatadex.agent.data.db.dao.InboxDao
import com.quatadex.agent.data.db.entity.ClientEntity
import com.quatadex.agent.data.db.entity.InboxItemEntity
import kotlinx.coroutines.flow.Flow

class RoomInboxUiDataSource(
    private val inboxDao: InboxDao,
    private val clientDao: ClientDao,
    private val chatService: ChatService
) : InboxUiDataSource {

    override fun observeNeedsClient(): Flow<List<InboxItemEntity>> = inboxDao.observeNeedsClient()

    override fun observeAllItems(): Flow<List<InboxItemEntity>> = inboxDao.observeAll()

    override fun observeClients(): Flow<List<ClientEntity>> = clientDao.observeAll()

    override suspend fun assignSessionToClient(sessionId: String, clientId: Long) {
        // Passes the fixed strings "explicit" and "received" along with the ids, so every
        // assignment made here is tagged identically.
        inboxDao.assignClientToSession(
            sessionId,
            clientId,
            "explicit",
            "received"
        )
    }

    override suspend fun createClient(name: String, community: String, phone: String): ClientEntity {
        // Keeps only the first component of ChatService's result as the created ClientEntity.
        return chatService.createClient(name, community, phone).first
    }
}
