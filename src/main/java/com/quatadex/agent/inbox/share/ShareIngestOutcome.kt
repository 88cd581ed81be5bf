/*
 * Holds an ingest result: inserted and duplicate counts plus the resulting inbox item entities.
 */
package com.quatadex.agent.inbox.share

import com.quatadex.agent.data.db.entity.InboxItemEntity

data class ShareIngestOutcome(
    val insertedCount: Int,
    val duplicateCount: Int,
    val items: List<InboxItemEntity>
)
