/*
 * Maintains message_fts, a full-text index whose row_id matches messages.id, and searches it
 * either across all messages or within one thread.
 */
package com.quatadex.agent.data.db.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

import com.quatadex.agent.data.db.entity.MessageEntity
import com.quatadex.agent.data.db.entity.MessageFtsEntity

@Dao
interface MessageFtsDao {
  @Insert(onConflict = OnConflictStrategy.REPLACE)
  suspend fun upsert(entry: MessageFtsEntity)

  @Insert(onConflict = OnConflictStrategy.REPLACE)
  suspend fun upsertAll(entries: List<MessageFtsEntity>)

  /**
   * Returns matching message ids, highest first.
   */
  @Query("SELECT row_id FROM message_fts WHERE content MATCH :matchQuery ORDER BY row_id DESC LIMIT :limit")
  suspend fun searchRowIds(matchQuery: String, limit: Int): List<Long>

  @Query(
    """
    SELECT * FROM messages AS c
    INNER JOIN message_fts AS f ON c.id = f.row_id
    WHERE c.thread_id = :threadId
      AND message_fts MATCH :matchQuery
    ORDER BY c.id DESC
    LIMIT :limit
    """
  )
  /**
   * Messages with no row in message_fts are never returned, and results come newest first.
   */
  suspend fun searchInThread(threadId: Long, matchQuery: String, limit: Int): List<MessageEntity>

  @Query("DELETE FROM message_fts WHERE row_id = :rowId")
  suspend fun deleteByRowId(rowId: Long): Int

  /**
   * Clears the whole index and leaves messages untouched.
   */
  @Query("DELETE FROM message_fts")
  suspend fun deleteAll(): Int
}
