/*
 * Defines the Room row for the messages table, where each message belongs to one thread through
 * threadId.
 */
package com.quatadex.agent.data.db.entity

import androidx.room.Entity
import androidx.room.ForeignKey
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * The CASCADE foreign key removes a thread's messages when its ThreadEntity row is deleted, and
 * the threadId index serves per-thread lookups.
 */
@Entity(
    tableName = "messages",
    foreignKeys = [
        ForeignKey(entity = ThreadEntity::class, parentColumns = ["id"], childColumns = ["threadId"], onDelete = ForeignKey.CASCADE)
    ],
    indices = [Index("threadId")]
)
data class MessageEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val threadId: Long,
    val role: String,                  // ChatRole.name
    val content: String,
    val status: String = "complete",
    val toolCallsJson: String? = null, // ChatToolCall 列表的 JSON 序列化
    val toolCallId: String? = null,    // TOOL 消息的调用 ID
    val tokenEstimate: Int = 0,
    val createdAt: Long
)
