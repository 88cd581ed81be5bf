/*
 * Declares the data access the memory admin view model relies on: observers that return Flows of
 * client, memory, fact and op-log rows, a suspend call that builds the snapshot text, and suspend
 * mutations that each report a CommitResult. Edits and deletes carry the version the caller last
 * saw, so the implementation can compare it with the stored row.
 */
package com.quatadex.agent.ui.admin

import com.quatadex.agent.data.db.entity.ClientEntity
import com.quatadex.agent.data.db.entity.ClientFactEntity
import com.quatadex.agent.data.db.entity.MemoryItemEntity
import com.quatadex.agent.data.db.entity.MemoryOpEntity
import com.quatadex.agent.memory.CommitResult
import kotlinx.coroutines.flow.Flow

interface MemoryAdminUiDataSource {
    fun observeClients(): Flow<List<ClientEntity>>
    /**
     * The view model passes "global" with a null clientId, or "client" with the selected id.
     */
    fun observeMemories(scope: String, clientId: Long?): Flow<List<MemoryItemEntity>>
    fun observeFacts(clientId: Long): Flow<List<ClientFactEntity>>
    fun observeRecentOps(limit: Int = 200): Flow<List<MemoryOpEntity>>
    suspend fun getMemorySnapshot(clientId: Long?, isGlobalThread: Boolean): String
    /**
     * A null content or pinned means that field is left as it is; the view model sets exactly one
     * of them per call.
     */
    suspend fun updateMemoryItem(itemId: Long, expectedVersion: Long, content: String?, pinned: Boolean?, reason: String): CommitResult
    suspend fun deleteMemoryItem(itemId: Long, expectedVersion: Long, reason: String): CommitResult
    suspend fun upsertClientFact(clientId: Long, factKey: String, valueText: String, unit: String?, expectedVersion: Long?, reason: String): CommitResult
    suspend fun undoOp(opId: Long): CommitResult
    suspend fun undoBatch(batchId: String): CommitResult
}
