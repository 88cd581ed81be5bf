/*
 * Defines the Room row for the memory_items table. An id of 0 lets Room assign the key on insert.
 * The three indices serve queries filtering by scope with clientId and level, by level with status
 * and validUntil, and by pinned.
 */
package com.quatadex.agent.data.db.entity

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * 记忆项 — Agent 长期记忆的核心存储单元
 *
 * scope: USER | CLIENT | THREAD
 * kind:  PROFILE | FACT | HYPOTHESIS | STRATEGY | COMMERCIAL
 */
@Entity(
    tableName = "memory_items",
    indices = [
        Index("scope", "clientId", "level"),
        Index("level", "status", "validUntil"),
        Index("pinned")
    ]
)
/**
 * clientId, supersededBy, validUntil and sourceRef are nullable and default to null, but createdAt
 * and updatedAt have no default, so every insert must supply both timestamps.
 */
data class MemoryItemEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val version: Long = 1,
    val scope: String,                 // MemoryScope.name
    val clientId: Long? = null,
    val level: Int,                    // MemoryLevel.priority
    val kind: String,                  // MemoryKind.name
    val content: String,
    val confidence: String,            // ConfidenceTag.name
    val status: String = "active",     // MemoryStatus.name
    val supersededBy: Long? = null,
    val pinned: Boolean = false,
    val validUntil: Long? = null,
    val sourceRef: String? = null,
    val createdAt: Long,
    val updatedAt: Long
)
