package com.quatadex.agent.data.db.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query

import com.quatadex.agent.data.db.entity.ThreadEntity

import kotlinx.coroutines.flow.Flow

@Dao
interface ThreadDao {
  @Insert
  suspend fun insert(thread: ThreadEntity): Long

  @Query("SELECT * FROM threads WHERE id = :id LIMIT 1")
  suspend fun getById(id: Long): ThreadEntity?

  @Query("SELECT * FROM threads WHERE id = :id LIMIT 1")
  fun observeById(id: Long): Flow<ThreadEntity?>

  @Query("SELECT * FROM threads WHERE client_id = :clientId LIMIT 1")
  suspend fun getByClientId(clientId: Long): ThreadEntity?

  /** The thread with no client; the lowest id wins when there are several. */
  @Query("SELECT * FROM threads WHERE client_id IS NULL ORDER BY id ASC LIMIT 1")
  suspend fun getGlobalThread(): ThreadEntity?

  @Query("SELECT * FROM threads ORDER BY updated_at DESC")
  fun observeAll(): Flow<List<ThreadEntity>>

  /** Moves the context start forward and bumps the summary version; returns 0 when another writer won. */
  @Query(
    """
    UPDATE threads
    SET context_start_msg_id = :cutoffMsgId,
        rolling_summary = :rollingSummary,
        summary_version = summary_version + 1,
        updated_at = :updatedAt
    WHERE id = :threadId
      AND summary_version = :expectedSummaryVersion
      AND context_start_msg_id < :cutoffMsgId
    """
  )
  suspend fun commitCompactionCas(
    threadId: Long,
    expectedSummaryVersion: Long,
    cutoffMsgId: Long,
    rollingSummary: String,
    updatedAt: Long,
  ): Int

  /** Moves the extraction cursor from [expected] to [next] only; returns 0 otherwise. */
  @Query(
    """
    UPDATE threads
    SET last_extracted_msg_id = :next,
        updated_at = :updatedAt
    WHERE id = :id
      AND last_extracted_msg_id = :expected
      AND last_extracted_msg_id < :next
    """
  )
  suspend fun advanceExtractionCursorCas(id: Long, expected: Long, next: Long, updatedAt: Long): Int
}
