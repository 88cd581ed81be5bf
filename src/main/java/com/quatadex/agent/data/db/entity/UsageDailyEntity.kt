/*
 * Room table of per-day usage counters.
 */
package com.quatadex.agent.data.db.entity

import androidx.room.Entity

/**
 * The composite key allows only one row for each date and kind pair.
 */
@Entity(tableName = "usage_daily", primaryKeys = ["date", "kind"])
data class UsageDailyEntity(
    val date: String,
    val kind: String,
    val count: Int = 0,
    val tokens: Long = 0
)
