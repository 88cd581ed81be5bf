/*
 * Implements the compaction store on a Room database. Most reads go straight to the DAOs, with
 * some filtering and grouping done in memory. A summary commit runs in one transaction: a
 * compare-and-set update on the thread, then an event insert, then removal of the draft.
 * Superseded facts come from replaying memory ops on client facts that have not been undone and
 * comparing them with that client's current facts.
 */
package com.quatadex.agent.compaction

import androidx.room.withTransaction
import com.quatadex.agent.core.common.Clock
import com.quatadex.agent.core.common.SystemWallClock
import com.quatadex.agent.data.db.DreamDatabase
import com.quatadex.agent.data.db.dao.AttachmentDao
import com.quatadex.agent.data.db.dao.ClientFactDao
import com.quatadex.agent.data.db.dao.CompactionDao
import com.quatadex.agent.data.db.dao.MemoryDao
import com.quatadex.agent.data.db.dao.MessageDao
import com.quatadex.agent.data.db.dao.ThreadDao
import com.quatadex.agent.data.db.entity.AttachmentEntity
import com.quatadex.agent.data.db.entity.ClientFactEntity
import com.quatadex.agent.data.db.entity.CompactionDraftEntity
import com.quatadex.agent.data.db.entity.CompactionEventEntity
import com.quatadex.agent.data.db.entity.MessageEntity
import com.quatadex.agent.data.db.entity.ThreadEntity
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonPrimitive

class RoomCompactionStore(
    private val database: DreamDatabase,
    private val threadDao: ThreadDao,
    private val messageDao: MessageDao,
    private val attachmentDao: AttachmentDao,
    private val compactionDao: CompactionDao,
    private val clientFactDao: ClientFactDao,
    private val memoryDao: MemoryDao,
    private val clock: Clock = SystemWallClock,
    private val json: Json = defaultJson
) : CompactionStore {

    override suspend fun getThread(threadId: Long): ThreadEntity? = threadDao.getById(threadId)

    override suspend fun listActiveCompleteMessages(threadId: Long, contextStartMsgId: Long): List<MessageEntity> =
        messageDao.listActiveComplete(threadId, contextStartMsgId)

    /**
     * The DAO returns the whole range in ascending order, and only messages whose status is
     * exactly "complete" are kept.
     */
    override suspend fun listRangeMessages(threadId: Long, afterId: Long, upToId: Long): List<MessageEntity> =
        messageDao.listRangeAsc(threadId, afterId, upToId).filter { it.status == "complete" }

    override suspend fun listAttachmentsByMessageIds(messageIds: List<Long>): Map<Long, List<AttachmentEntity>> {
        // With no ids, an empty map is returned without querying. Messages that have no
        // attachments get no key in the result.
        if (messageIds.isEmpty()) return emptyMap()
        return attachmentDao.listByMessageIds(messageIds).groupBy { it.messageId }
    }

    override suspend fun getDraft(threadId: Long): CompactionDraftEntity? = compactionDao.getDraft(threadId)

    override suspend fun upsertDraft(draft: CompactionDraftEntity) = compactionDao.upsertDraft(draft)

    override suspend fun deleteDraft(threadId: Long) {
        compactionDao.deleteDraft(threadId)
    }

    override suspend fun commitCompactionCas(
        threadId: Long,
        baseSummaryVersion: Long,
        cutoffMsgId: Long,
        summaryText: String,
        nowMillis: Long
    ): Boolean =
        database.withTransaction {
            // Any row count other than exactly 1 ends the commit without writing an event.
            val updated = threadDao.commitCompactionCas(threadId, baseSummaryVersion, cutoffMsgId, summaryText, nowMillis)
            if (updated != 1) {
                // The draft is deleted on failure too. This delete is committed with the
                // transaction because the lambda returns normally instead of throwing.
                compactionDao.deleteDraft(threadId)
                return@withTransaction false
            }
            // An event is written only after the thread row was updated, and the draft is deleted
            // after it.
            compactionDao.insertEvent(
                CompactionEventEntity(
                    threadId = threadId,
                    cutoffMsgId = cutoffMsgId,
                    createdAt = nowMillis
                )
            )
            compactionDao.deleteDraft(threadId)
            true
        }

    override suspend fun listClientFacts(clientId: Long): List<ClientFactEntity> =
        clientFactDao.listByClient(clientId)

    override suspend fun listSupersededFacts(clientId: Long): List<SupersededFact> {
        val currentFacts =
            clientFactDao
                .listByClient(clientId)
                .associateBy { it.factKey }
        // With no current facts, nothing can be superseded, so the memory ops are never read.
        if (currentFacts.isEmpty()) return emptyList()

        val targetIdPrefix = "$clientId:"
        // Scan all memory ops up to one day past the current time.
        return memoryDao
            .listOpsBetween(0L, 86_400_000L + clock.nowMillis())
            .asSequence()
            .filter { it.undoneAt == null && it.targetTable == "client_facts" }
            .mapNotNull { op ->
                val beforeJson = op.beforeJson?.takeIf { it.isNotBlank() } ?: return@mapNotNull null
                val beforeObj = runCatching { json.decodeFromString<JsonObject>(beforeJson) }.getOrNull() ?: return@mapNotNull null
                // Uses client_id from the before-JSON, falling back to the part of targetId before
                // the first colon, so "42:plan" gives 42. An op where neither parses yields null
                // and is dropped.
                val jsonClientId = beforeObj["client_id"]?.jsonPrimitive?.contentOrNull?.toLongOrNull()
                    ?: op.targetId.substringBefore(':', "").toLongOrNull()
                if (jsonClientId != clientId) return@mapNotNull null
                // Uses fact_key from the JSON, falling back to targetId with the "42:" style
                // prefix removed. If the prefix is missing and there is no key, the op is dropped.
                val factKey = beforeObj["fact_key"]?.jsonPrimitive?.contentOrNull
                    ?: op.targetId.takeIf { it.startsWith(prefix = targetIdPrefix) }?.removePrefix(prefix = targetIdPrefix)
                    ?: return@mapNotNull null
                // Only keys that still exist as current facts produce a result.
                val current = currentFacts[factKey] ?: return@mapNotNull null
                // Takes the trimmed value_text and falls back to the trimmed value_decimal. If
                // both are empty, the op is skipped.
                val oldValue = beforeObj["value_text"]?.jsonPrimitive?.contentOrNull?.trim().orEmpty()
                    .ifEmpty { beforeObj["value_decimal"]?.jsonPrimitive?.contentOrNull?.trim().orEmpty() }
                    .ifEmpty { return@mapNotNull null }
                val oldDecimal = beforeObj["value_decimal"]?.jsonPrimitive?.contentOrNull?.trim().orEmpty()
                SupersededFact(
                    factKey = factKey,
                    label = SummaryGuard.labelForFactKey(factKey),
                    oldValue = oldValue,
                    currentValue = current.valueText.ifBlank { current.valueDecimal.orEmpty() },
                    aliases = buildList {
                        // The decimal becomes an alias only when it differs from the shown old
                        // value, so text "ten" with decimal "10" gives alias "10", while
                        // decimal-only values get none.
                        if (oldDecimal.isNotEmpty() && oldDecimal != oldValue) add(oldDecimal)
                    }
                )
            }
            .distinctBy { "${it.factKey}|${it.oldValue}|${it.currentValue}" }
            .toList()
    }

    private companion object {
        val defaultJson = Json { ignoreUnknownKeys = true }
    }
}
