/*
 * Room entity for the attachments table. Each row points to a message through messageId and is
 * removed by cascade when that message is deleted. The unique index on sha256 lets at most one row
 * exist for a given hash.
 */
package com.quatadex.agent.data.db.entity

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.ForeignKey
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * 图片附件的元数据。[visionCaption] 缓存对图片的文字描述，可为空。
 */
@Entity(
    tableName = "attachments",
    foreignKeys = [
        ForeignKey(
            entity = MessageEntity::class,
            parentColumns = ["id"],
            childColumns = ["messageId"],
            onDelete = ForeignKey.CASCADE,
        ),
    ],
    indices = [Index(value = ["sha256"], unique = true)],
)
public data class AttachmentEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val messageId: Long,
    val path: String,                  // 本地路径
    val mime: String,
    val sha256: String,
    @ColumnInfo(defaultValue = "NULL") val visionCaption: String? = null,
)
