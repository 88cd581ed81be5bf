package com.quatadex.agent.data.db.entity

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * 客户基础资料。
 */
@Entity(
    tableName = "clients",
    indices = [
        Index(value = ["community"]),
        Index(value = ["name"]),
        Index(value = ["phone"]),
    ],
)
/**
 * `community`, `name` and `phone` are indexed for lookup but may repeat; clients whose community was
 * not recognised all keep the empty string.
 */
public data class ClientEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val name: String,
    // 社群标识；未识别出时为空串。
    val community: String = "",
    val phone: String = "",
    val status: String = "following",
    val createdAt: Long,
    val updatedAt: Long,
)
