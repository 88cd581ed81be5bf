/*
 * Defines the Room table for inbox messages. The unique index on source plus externalId allows at
 * most one row per external message from each source. The composite index on stage and
 * nextAttemptAt serves lookups that filter on stage and then on nextAttemptAt.
 */
package com.quatadex.agent.data.db.entity

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * A row of Inbox. [clientId] is nullable and stays null until the message is attributed to a client.
 */
@Entity(
    tableName = "inbox_items",
    indices = [
        Index(value = ["source", "externalId"], unique = true),
        Index(value = ["sessionId"]),
        Index(value = ["stage", "nextAttemptAt"]),
    ],
)
/**
 * A new row built with its defaults starts at stage "received" with extractStatus "pending", zero
 * attempts and nextAttemptAt 0. Leaving id at 0 lets Room generate the key on insert.
 */
data class InboxItemEntity(
    @PrimaryKey(autoGenerate = true)
    val id: Long = 0L,
    val source: String,
    val externalId: String,
    val sessionId: String,
    val clientId: Long? = null,
    val attribution: String = "none",
    val suggestedClientId: Long? = null,
    val msgType: String,
    val rawText: String? = null,
    val mediaPath: String? = null,
    val mediaSha256: String? = null,
    val mediaMetaJson: String? = null,
    val mediaStatus: String = "none",
    val extractStatus: String = "pending",
    val extractedText: String? = null,
    val stage: String = "received",
    val attempts: Int = 0,
    val nextAttemptAt: Long = 0L,
    val lastErrorClass: String? = null,
    val sourceTime: Long,
    val createdAt: Long,
)
