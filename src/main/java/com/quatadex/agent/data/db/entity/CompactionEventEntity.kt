/*
 * Logs each compaction as its own row with a generated id, so one thread can have many entries.
 */
package com.quatadex.agent.data.db.entity

import androidx.room.PrimaryKey

data class CompactionEventEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val threadId: Long,
    val cutoffMsgId: Long,
    val createdAt: Long,
)
