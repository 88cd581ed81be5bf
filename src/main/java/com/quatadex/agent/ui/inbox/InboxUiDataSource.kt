/*
 * Declares the data operations the inbox screen depends on: three observable streams of inbox
 * items and clients, plus suspend calls that assign a session to a client and create a client.
 */
package com.quatadex.agent.ui.inbox

import com.quatadex.agent.data.db.entity.ClientEntity
import com.quatadex.agent.data.db.entity.InboxItemEntity
import kotlinx.coroutines.flow.Flow

interface InboxUiDataSource {
    fun observeNeedsClient(): Flow<List<InboxItemEntity>>
    fun observeAllItems(): Flow<List<InboxItemEntity>>
    fun observeClients(): Flow<List<ClientEntity>>
    suspend fun assignSessionToClient(sessionId: String, clientId: Long)
    suspend fun createClient(name: String, community: String, phone: String): ClientEntity
}
