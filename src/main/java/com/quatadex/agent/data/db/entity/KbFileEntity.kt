package com.quatadex.agent.data.db.entity

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

/** A file of Knowledge Base as recorded in the database. */
@Entity(
    tableName = "kb_files",
    indices = [Index(value = ["relativePath"]), Index(value = ["clientId"])],
)
/**
 * relativePath and clientId are indexed, but neither is unique, so several rows may share one
 * path.
 */
data class KbFileEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val relativePath: String,
    val category: String,
    val clientId: Long? = null,
    val title: String,
    val sha256: String,
    val updatedAt: Long,
)
