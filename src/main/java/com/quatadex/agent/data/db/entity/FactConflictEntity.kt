/*
 * A row for a proposed fact value per client, with its confidence, an optional source reference
 * and a status that defaults to "open".
 */
package com.quatadex.agent.data.db.entity

import androidx.room.PrimaryKey

data class FactConflictEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val clientId: Long,
    val factKey: String,
    val proposedValue: String,
    val confidence: String,
    val sourceRef: String? = null,
    val status: String = "open",
    val createdAt: Long,
)
