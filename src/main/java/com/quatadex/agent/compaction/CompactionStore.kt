/*
 * Defines the suspending storage operations that compaction relies on. It reads a thread and its
 * messages, fetches attachments grouped by message id, and manages a per-thread draft. It also
 * reads current and superseded client facts. commitCompactionCas takes the base summary version
 * and returns a Boolean, so the caller learns whether the new summary and cutoff were applied
 * against the version it read.
 */
package com.quatadex.agent.compaction

import com.quatadex.agent.data.db.entity.AttachmentEntity
import com.quatadex.agent.data.db.entity.ClientFactEntity
import com.quatadex.agent.data.db.entity.CompactionDraftEntity
import com.quatadex.agent.data.db.entity.MessageEntity
import com.quatadex.agent.data.db.entity.ThreadEntity

interface CompactionStore {
    suspend fun getThread(threadId: Long): ThreadEntity?
    suspend fun listActiveCompleteMessages(threadId: Long, contextStartMsgId: Long): List<MessageEntity>
    suspend fun listRangeMessages(threadId: Long, afterId: Long, upToId: Long): List<MessageEntity>
    suspend fun listAttachmentsByMessageIds(messageIds: List<Long>): Map<Long, List<AttachmentEntity>>
    suspend fun getDraft(threadId: Long): CompactionDraftEntity?
    suspend fun upsertDraft(draft: CompactionDraftEntity)
    suspend fun deleteDraft(threadId: Long)

    suspend fun commitCompactionCas(
        threadId: Long,
        baseSummaryVersion: Long,
        cutoffMsgId: Long,
        summaryText: String,
        nowMillis: Long
    ): Boolean

    suspend fun listClientFacts(clientId: Long): List<ClientFactEntity>
    suspend fun listSupersededFacts(clientId: Long): List<SupersededFact>
}
