/*
 * Builds a kotlinx-serializable copy of a memory item row through one factory that reads each
 * entity field into the matching constructor slot.
 */
package com.quatadex.agent.memory

import com.quatadex.agent.data.db.entity.MemoryItemEntity
import kotlinx.serialization.Serializable

/**
 * Serialized snapshot of a [MemoryItemEntity], holding every column of the row.
 */
@Serializable
data class MemoryItemSnapshotDto(
    val id: Long,
    val version: Long,
    val scope: String,
    val clientId: Long? = null,
    val level: Int,
    val kind: String,
    val content: String,
    val confidence: String,
    val status: String,
    val supersededBy: Long? = null,
    val pinned: Boolean,
    val validUntil: Long? = null,
    val sourceRef: String? = null,
    val createdAt: Long,
    val updatedAt: Long,
) {
    companion object {
        /**
         * Arguments are positional, so their order must match the constructor's; swapping
         * same-typed fields such as createdAt and updatedAt, or kind and content, would still
         * compile but scramble the snapshot.
         */
        fun fromEntity(e: MemoryItemEntity) = MemoryItemSnapshotDto(
            e.id, e.version, e.scope, e.clientId, e.level, e.kind, e.content,
            e.confidence, e.status, e.supersededBy, e.pinned, e.validUntil,
            e.sourceRef, e.createdAt, e.updatedAt,
        )
    }
}
