package com.quatadex.agent.data.db.entity

import androidx.room.Entity
import androidx.room.PrimaryKey

/** A document chunk of Knowledge Base. */
@Entity(tableName = "kb_chunks")
data class KbChunkEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val fileId: Long,
    val ord: Int,
    val text: String,
)
