/*
 * Room access to the quotes table: inserts, lookups by id with or without a client check, a
 * client's quotes as a one-off list or as a Flow that re-emits when the table changes, and the
 * sent flag.
 */
package com.quatadex.agent.data.db.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query

import com.quatadex.agent.data.db.entity.QuoteEntity

import kotlinx.coroutines.flow.Flow

@Dao
interface QuoteDao {
  /**
   * Returns the new row id; an id of 0 lets SQLite assign one.
   */
  @Insert
  suspend fun insert(quote: QuoteEntity): Long

  @Query("SELECT * FROM quotes WHERE id = :id LIMIT 1")
  suspend fun getById(id: Long): QuoteEntity?

  /** Null when the quote belongs to another client. */
  @Query("SELECT * FROM quotes WHERE id = :id AND client_id = :clientId LIMIT 1")
  suspend fun getForClient(id: Long, clientId: Long): QuoteEntity?

  /** Newest first. */
  @Query("SELECT * FROM quotes WHERE client_id = :clientId ORDER BY created_at DESC, id DESC")
  fun observeByClient(clientId: Long): Flow<List<QuoteEntity>>

  @Query("SELECT * FROM quotes WHERE client_id = :clientId ORDER BY created_at DESC, id DESC")
  suspend fun listByClient(clientId: Long): List<QuoteEntity>

  /**
   * Returns the number of rows changed, 0 when no quote has that id.
   */
  @Query("UPDATE quotes SET sent_to_client = 1 WHERE id = :id")
  suspend fun markSentToClient(id: Long): Int
}
