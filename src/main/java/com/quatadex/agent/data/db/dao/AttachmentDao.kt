/*
 * Room access to attachment rows: inserts that return new row ids, reads for one or many message
 * ids in a stable order, and updates of a single column (path or vision caption) that report how
 * many rows changed.
 */
package com.quatadex.agent.data.db.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query
import com.quatadex.agent.data.db.entity.AttachmentEntity

@Dao
interface AttachmentDao {
    /**
     * Uses Room's default ABORT conflict handling, so inserting a row whose key already exists
     * throws.
     */
    @Insert
    suspend fun insert(attachment: AttachmentEntity): Long

    @Insert
    suspend fun insertAll(attachments: List<AttachmentEntity>): List<Long>

    @Query("SELECT * FROM attachments WHERE message_id = :messageId ORDER BY id ASC")
    suspend fun listByMessageId(messageId: Long): List<AttachmentEntity>

    /**
     * Results are grouped by message_id, then sorted by id within each message; an empty
     * messageIds list matches no rows.
     */
    @Query("SELECT * FROM attachments WHERE message_id IN (:messageIds) ORDER BY message_id ASC, id ASC")
    suspend fun listByMessageIds(messageIds: List<Long>): List<AttachmentEntity>

    @Query("SELECT * FROM attachments ORDER BY id ASC")
    suspend fun listAll(): List<AttachmentEntity>

    @Query("UPDATE attachments SET path = :path WHERE id = :id")
    suspend fun updatePath(id: Long, path: String): Int

    @Query("UPDATE attachments SET vision_caption = :visionCaption WHERE id = :id")
    suspend fun updateVisionCaption(id: Long, visionCaption: String): Int
}
