/*
 * Holds one summary draft per thread id, with the base summary version and cutoff message id it
 * was built from.
 */
package com.quatadex.agent.data.db.entity

import androidx.room.PrimaryKey

data class CompactionDraftEntity(
    @PrimaryKey val threadId: Long,
    val baseSummaryVersion: Long,
    val cutoffMsgId: Long,
    val summaryText: String,
    val createdAt: Long,
)
