/*
 * Reads go straight to the two DAOs. Stored facts and open conflicts for a client are offered
 * either as a Flow that re-emits on change or as a one-shot suspend list. Writes never touch a DAO
 * here. setFact and resolveConflict each wrap their arguments in one command, pass it to
 * memoryWriter.submit, and return its CommitResult unchanged. The class keeps no state of its own
 * beyond the three injected collaborators.
 */
package com.quatadex.agent.memory

import com.quatadex.agent.data.db.dao.ClientFactDao
import com.quatadex.agent.data.db.dao.FactConflictDao
import com.quatadex.agent.data.db.entity.ClientFactEntity
import com.quatadex.agent.data.db.entity.FactConflictEntity
import kotlinx.coroutines.flow.Flow

class FactRepository(
    private val clientFactDao: ClientFactDao,
    private val factConflictDao: FactConflictDao,
    private val memoryWriter: MemoryWriter,
) {
    /**
     * Use this for live UI updates; listFacts is the one-time read of the same client's facts.
     */
    fun observeFacts(clientId: Long): Flow<List<ClientFactEntity>> =
        clientFactDao.observeByClient(clientId)

    suspend fun listFacts(clientId: Long): List<ClientFactEntity> =
        clientFactDao.listByClient(clientId)

    /**
     * Returns null when the client has no fact stored under factKey.
     */
    suspend fun getFact(clientId: Long, factKey: String): ClientFactEntity? =
        clientFactDao.get(clientId, factKey)

    fun observeOpenConflicts(clientId: Long): Flow<List<FactConflictEntity>> =
        factConflictDao.observeOpenByClient(clientId)

    suspend fun listOpenConflicts(clientId: Long): List<FactConflictEntity> =
        factConflictDao.listOpenByClient(clientId)

    /**
     * expectedVersion is forwarded as-is; null means the caller supplies no version to check
     * against. batchId's default is evaluated on every call, so separate calls get separate
     * batches unless the caller passes the same id.
     */
    suspend fun setFact(
        clientId: Long,
        factKey: String,
        valueText: String,
        valueDecimal: String? = null,
        unit: String? = null,
        confidence: String = "user_explicit",
        actor: String = "main_agent",
        sourceRef: String? = null,
        expectedVersion: Long? = null,
        reason: String = "更新客户硬事实",
        batchId: String = newBatchId(),
    ): CommitResult {
        // The command is submitted and its result returned directly, so any rejection, no-op or
        // conflict outcome reaches the caller rather than an exception.
        return memoryWriter.submit(
            UpsertClientFactCommand(
                batchId = batchId,
                actor = actor,
                clientId = clientId,
                factKey = factKey,
                valueText = valueText,
                valueDecimal = valueDecimal,
                unit = unit,
                confidence = confidence,
                sourceRef = sourceRef,
                expectedVersion = expectedVersion,
                reason = reason,
            ),
        )
    }

    /**
     * The default reason depends on accept, since Kotlin default expressions may read earlier
     * parameters.
     */
    suspend fun resolveConflict(
        conflictId: Long,
        accept: Boolean,
        actor: String = "user",
        reason: String = if (accept) "采用新发现硬事实" else "保留原确认硬事实",
    ): CommitResult {
        return memoryWriter.submit(
            ResolveFactConflictCommand(
                actor = actor,
                conflictId = conflictId,
                accept = accept,
                reason = reason,
            ),
        )
    }
}
