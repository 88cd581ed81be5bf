/*
 * Copies a stored fact-conflict entity into a serializable snapshot, field by field, so
 * kotlinx.serialization can encode it.
 */
package com.quatadex.agent.memory

import com.quatadex.agent.data.db.entity.FactConflictEntity
import kotlinx.serialization.Serializable

/**
 * Only sourceRef is optional: it decodes to null when absent, while every other field must be
 * present in the input.
 */
@Serializable
data class FactConflictSnapshotDto(
    val id: Long,
    val clientId: Long,
    val factKey: String,
    val proposedValue: String,
    val confidence: String,
    val sourceRef: String? = null,
    val status: String,
    val createdAt: Long,
) {
    companion object {
        fun fromEntity(e: FactConflictEntity) = FactConflictSnapshotDto(
            id = e.id,
            clientId = e.clientId,
            factKey = e.factKey,
            proposedValue = e.proposedValue,
            confidence = e.confidence,
            sourceRef = e.sourceRef,
            status = e.status,
            createdAt = e.createdAt,
        )
    }
}
