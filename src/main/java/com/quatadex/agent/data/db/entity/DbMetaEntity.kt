package com.quatadex.agent.data.db.entity

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * One key/value row of db_meta, such as the tokenizer version or a one-time cleanup marker.
 */
@Entity(tableName = "db_meta")
data class DbMetaEntity(
    @PrimaryKey val key: String,
    val value: String,
)
