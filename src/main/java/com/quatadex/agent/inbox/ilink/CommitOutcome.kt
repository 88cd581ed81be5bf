package com.quatadex.agent.inbox.ilink

import com.quatadex.agent.data.db.entity.DbMetaEntity
import com.quatadex.agent.data.db.entity.ILinkStateEntity
import com.quatadex.agent.inbox.ilink.Stage1ILinkBatchProcessor.PendingAttributionDbOp
import com.quatadex.agent.inbox.ilink.Stage1ILinkBatchProcessor.PendingItemInsert

/**
 * Commits a polled batch: stores the items with the new poll state, applies the session
 * attribution ops, marks consumed keys and persists sessions.
 * Returns the inserted row ids and the poll cursor that was stored.
 */
internal suspend fun Stage1ILinkBatchProcessor.commitOutcome(
    response: ILinkGetUpdatesResponse,
    nowMillis: Long,
    pendingInserts: List<PendingItemInsert>,
    pendingDbAttributions: List<PendingAttributionDbOp>,
    consumed: Set<String>,
): Pair<List<Long>, String> {
    val existing = iLinkStateDao.get()
    // A missing or empty cursor in the response keeps the stored one, so an empty buffer never
    // overwrites a saved poll position.
    val nextBuf = response.getUpdatesBuf?.takeIf { it.isNotEmpty() } ?: existing?.getUpdatesBuf.orEmpty()
    val newState = ILinkStateEntity(
        id = 1,
        getUpdatesBuf = nextBuf,
        pollStatus = "ok",
        updatedAt = nowMillis,
    )
    // Items and the new poll state go in one call; attribution ops, consumed keys and sessions are
    // written only after it returns.
    val ids = iLinkStateDao.commitPollBatch(
        items = pendingInserts.map { it.entity },
        iLinkState = newState,
    )
    pendingDbAttributions.forEach { op ->
        when (op) {
            is PendingAttributionDbOp.BindClient -> inboxDao.assignClientToSession(
                sessionId = op.sessionId,
                clientId = op.clientId,
                bindingReason = "explicit",
                status = "received",
            )
            is PendingAttributionDbOp.MarkNeedsClient -> inboxDao.markSessionNeedsClient(op.sessionId)
        }
    }
    for (id in consumed) {
        // With no dbMeta, consumed keys are not recorded.
        dbMeta?.upsert(DbMetaEntity(key = id, value = "1"))
    }
    persistSessions()
    return ids to nextBuf
}
