package com.quatadex.agent.data.db.entity

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.Fts4
import androidx.room.PrimaryKey

/** An FTS4 full-text index row of tokens, keyed by rowId. */
@Fts4(tokenizer = "unicode61")
@Entity(tableName = "kb_fts")
data class KbFtsEntity(
    @PrimaryKey @ColumnInfo(name = "rowid") val rowId: Long,
    val tokens: String,
)
