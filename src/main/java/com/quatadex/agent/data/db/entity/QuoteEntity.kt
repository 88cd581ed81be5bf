/*
 * Room table of quotes, each owned by a client row, with items, formula version and total held as
 * strings, plus a sent flag.
 */
package com.quatadex.agent.data.db.entity

import androidx.room.Entity
import androidx.room.ForeignKey
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * Deleting a client removes its quotes, and clientId is indexed for that lookup.
 */
@Entity(
    tableName = "quotes",
    foreignKeys = [ForeignKey(
        entity = ClientEntity::class,
        parentColumns = ["id"],
        childColumns = ["clientId"],
        onDelete = ForeignKey.CASCADE
    )],
    indices = [Index("clientId")]
)
data class QuoteEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val clientId: Long,
    val itemsJson: String,
    val formulaVersion: String,
    val totalDecimal: String,
    val sentToClient: Boolean = false,
    val createdAt: Long
)
