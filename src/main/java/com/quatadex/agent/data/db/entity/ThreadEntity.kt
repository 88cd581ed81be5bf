/*
 * Room table of threads, where clientId may be null and has no foreign key, and the message-id
 * markers and summary version start at zero.
 */
package com.quatadex.agent.data.db.entity

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "threads")
data class ThreadEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val clientId: Long? = null,
    val contextStartMsgId: Long = 0,
    val rollingSummary: String = "",
    val summaryVersion: Long = 0,
    val lastExtractedMsgId: Long = 0,
    val updatedAt: Long
)
