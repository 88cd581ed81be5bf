/*
 * A serializable snapshot of one client fact. fromEntity builds it from the database entity so
 * that kotlinx.serialization can encode it.
 */
package com.quatadex.agent.memory

import com.quatadex.agent.data.db.entity.ClientFactEntity
import kotlinx.serialization.Serializable

@Serializable
data class ClientFactSnapshotDto(
    val clientId: Long,
    val factKey: String,
    val valueText: String,
    val valueDecimal: String? = null,
    val unit: String? = null,
    val confidence: String,
    val sourceRef: String? = null,
    val version: Long,
    val updatedAt: Long,
) {
    companion object {
        /**
         * Copies every field across unchanged, so valueDecimal stays a string and version and
         * updatedAt keep the entity's values.
         */
        fun fromEntity(e: ClientFactEntity) = ClientFactSnapshotDto(
            clientId = e.clientId, factKey = e.factKey, valueText = e.valueText,
            valueDecimal = e.valueDecimal, unit = e.unit, confidence = e.confidence,
            sourceRef = e.sourceRef, version = e.version, updatedAt = e.updatedAt,
        )
    }
}
