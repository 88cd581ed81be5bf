/*
 * Room entity for client_facts, with one row per clientId and factKey through the composite
 * primary key. A client's rows are removed by cascade with that client. version starts at 1.
 */
package com.quatadex.agent.data.db.entity

import androidx.room.Entity
import androidx.room.ForeignKey

/**
 * 客户事实的当前值，按 (clientId, factKey) 唯一。
 */
@Entity(
    tableName = "client_facts",
    primaryKeys = ["clientId", "factKey"],
    foreignKeys = [
        ForeignKey(
            entity = ClientEntity::class,
            parentColumns = ["id"],
            childColumns = ["clientId"],
            onDelete = ForeignKey.CASCADE,
        ),
    ],
)
public data class ClientFactEntity(
    val clientId: Long,
    val factKey: String,
    val valueText: String,
    val valueDecimal: String? = null,
    val unit: String? = null,
    val confidence: String,
    val sourceRef: String? = null,  // 来源引用，可为空
    val version: Long = 1L,
    val updatedAt: Long,
)
