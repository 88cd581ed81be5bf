/*
 * Serves the memory admin screen by routing each read or edit to the matching DAO, repository,
 * writer or snapshot provider. Reads come back as flows of entities or as a suspend snapshot
 * string. Every write returns the CommitResult of the layer it calls. Item updates and undo go
 * through MemoryRepository, deletion goes through MemoryWriter as a command, and fact edits go
 * through FactRepository. Item and fact edits carry an expected version and a reason.
 */
package com.quatadex.agent.ui.admin

import com.quatadex.agent.chat.MemorySnapshotProvider
import com.quatadex.agent.data.db.dao.ClientDao
import com.quatadex.agent.data.db.dao.MemoryDao
import com.quatadex.agent.data.db.entity.ClientEntity
import com.quatadex.agent.data.db.entity.ClientFactEntity
import com.quatadex.agent.data.db.entity.MemoryItemEntity
import com.quatadex.agent.data.db.entity.MemoryOpEntity
import com.quatadex.agent.memory.CommitResult
import com.quatadex.agent.memory.DeleteMemoryItemCommand
import com.quatadex.agent.memory.FactRepository
import com.quatadex.agent.memory.MemoryRepository
import com.quatadex.agent.memory.MemoryWriter
import kotlinx.coroutines.flow.Flow

/**
 * [MemoryAdminUiDataSource] 的 Room 实现。每个方法纯透传对应 DAO / 仓储，不加逻辑。
 */
class RoomMemoryAdminDataSource(
    private val clientDao: ClientDao,
    private val memoryDao: MemoryDao,
    private val memoryRepository: MemoryRepository,
    private val factRepository: FactRepository,
    private val memoryWriter: MemoryWriter,
    private val snapshotProvider: MemorySnapshotProvider
) : MemoryAdminUiDataSource {
    override fun observeClients(): Flow<List<ClientEntity>> = clientDao.observeAll()

    /**
     * clientId may be null and is forwarded as is together with the scope string.
     */
    override fun observeMemories(scope: String, clientId: Long?): Flow<List<MemoryItemEntity>> =
        memoryDao.observeByScope(scope, clientId)

    override fun observeFacts(clientId: Long): Flow<List<ClientFactEntity>> =
        factRepository.observeFacts(clientId)

    override fun observeRecentOps(limit: Int): Flow<List<MemoryOpEntity>> =
        memoryRepository.observeRecentOps(limit)

    /**
     * clientId and isGlobalThread are both forwarded, and the provider builds the returned text.
     */
    override suspend fun getMemorySnapshot(clientId: Long?, isGlobalThread: Boolean): String =
        snapshotProvider.getMemorySnapshot(clientId, isGlobalThread)

    /**
     * A null content or pinned value is passed through as given, and reason is passed by name.
     */
    override suspend fun updateMemoryItem(
        itemId: Long,
        expectedVersion: Long,
        content: String?,
        pinned: Boolean?,
        reason: String
    ): CommitResult = memoryRepository.updateItem(
        itemId,
        expectedVersion,
        content,
        pinned,
        reason = reason
    )

    /**
     * Deletion is wrapped as a DeleteMemoryItemCommand with the actor fixed to "user" and
     * submitted to MemoryWriter, not sent to the repository.
     */
    override suspend fun deleteMemoryItem(
        itemId: Long,
        expectedVersion: Long,
        reason: String
    ): CommitResult = memoryWriter.submit(
        DeleteMemoryItemCommand(
            actor = "user",
            itemId = itemId,
            expectedVersion = expectedVersion,
            reason = reason
        )
    )

    /**
     * Confidence is fixed to "user_explicit" and the actor to "user". expectedVersion may be null
     * and is forwarded unchanged.
     */
    override suspend fun upsertClientFact(
        clientId: Long,
        factKey: String,
        valueText: String,
        unit: String?,
        expectedVersion: Long?,
        reason: String
    ): CommitResult = factRepository.setFact(
        clientId = clientId,
        factKey = factKey,
        valueText = valueText,
        unit = unit,
        confidence = "user_explicit",
        actor = "user",
        expectedVersion = expectedVersion,
        reason = reason
    )

    /**
     * Single-op undo and whole-batch undo both delegate to MemoryRepository, keyed by op id or by
     * batch id.
     */
    override suspend fun undoOp(opId: Long): CommitResult = memoryRepository.undoOp(opId)

    override suspend fun undoBatch(batchId: String): CommitResult =
        memoryRepository.undoBatch(batchId)
}
