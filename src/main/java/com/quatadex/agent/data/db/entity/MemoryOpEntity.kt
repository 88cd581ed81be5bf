/*
 * Defines the Room row for the memory_ops table; each record points at its target by table name
 * and string id and can carry before and after JSON snapshots, with indices for lookups by target
 * and by createdAt.
 */
package com.quatadex.agent.data.db.entity

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * 记忆操作记录 — 审计日志，记录所有 Agent/user 对记忆的变更
 */
@Entity(
    tableName = "memory_ops",
    indices = [
        Index("targetTable", "targetId"),
        Index("createdAt")
    ]
)
/**
 * beforeJson, afterJson and undoneAt default to null, while batchId, reason and createdAt must
 * always be given.
 */
data class MemoryOpEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val batchId: String,
    val actor: String,                     // "agent" | "user"
    val action: String,                    // "CREATE" | "UPDATE" | "SUPERSEDE" | "ARCHIVE" | "DELETE"
    val targetTable: String,               // "memory_items" | "external_data"
    val targetId: String,
    val beforeJson: String? = null,
    val afterJson: String? = null,
    val reason: String,
    val undoneAt: Long? = null,
    val createdAt: Long
)
