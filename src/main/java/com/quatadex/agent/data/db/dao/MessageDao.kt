/*
 * Stores chat messages per thread. Reads used for context and history keep only messages whose
 * delivery_state is complete or failed and page by id, so ids give message order. getLatest and
 * observeLatestDesc see messages in any state.
 */
package com.quatadex.agent.data.db.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query
import androidx.room.Update

import com.quatadex.agent.data.db.entity.MessageEntity

import kotlinx.coroutines.flow.Flow

@Dao
interface MessageDao {
  @Insert
  suspend fun insert(message: MessageEntity): Long

  @Update
  suspend fun update(message: MessageEntity): Int

  /** 更新消息的内容、状态、工具调用与 token 估算。*/
  @Query("UPDATE messages SET content = :content, status = :status, tool_calls_json = :toolCallsJson, token_estimate = :tokenEstimate WHERE id = :id")
  suspend fun updateOutcome(id: Long, content: String, status: String, toolCallsJson: String?, tokenEstimate: Int): Int

  @Query("SELECT * FROM messages WHERE id = :id")
  suspend fun getById(id: Long): MessageEntity?

  /**
   * 当前可用聊天上下文：从 :contextStartMsgId 起 delivery_state 为 complete/failed 的消息。
   * :contextStartMsgId = 0 时不限制。
   */
  @Query(
    """
    SELECT * FROM messages
    WHERE thread_id = :threadId
      AND (:contextStartMsgId = 0 OR id >= :contextStartMsgId)
      AND delivery_state IN ('complete', 'failed')
    ORDER BY id ASC
    """
  )
  suspend fun listActiveComplete(threadId: Long, contextStartMsgId: Long): List<MessageEntity>

  /**
   * Covers any delivery_state, so a message still in progress can be returned.
   */
  @Query("SELECT * FROM messages WHERE thread_id = :threadId ORDER BY id DESC LIMIT 1")
  suspend fun getLatest(threadId: Long): MessageEntity?

  @Query(
    """
    SELECT * FROM messages
    WHERE thread_id = :threadId
      AND delivery_state IN ('complete', 'failed')
      AND (:beforeId IS NULL OR id < :beforeId)
    ORDER BY id DESC
    LIMIT :limit
    """
  )
  /**
   * Pages backwards: a null beforeId gives the newest page. With limit 20 returning ids 120 down
   * to 101, the next call passes beforeId 101.
   */
  suspend fun listPageDesc(threadId: Long, beforeId: Long?, limit: Int): List<MessageEntity>

  @Query(
    """
    SELECT * FROM messages
    WHERE thread_id = :threadId
      AND delivery_state IN ('complete', 'failed')
      AND id > :afterId
    ORDER BY id ASC
    """
  )
  suspend fun listAfterAsc(threadId: Long, afterId: Long): List<MessageEntity>

  @Query(
    """
    SELECT * FROM messages
    WHERE thread_id = :threadId
      AND delivery_state IN ('complete', 'failed')
      AND id > :afterId
      AND id <= :upToId
    ORDER BY id ASC
    """
  )
  /**
   * The range is open at afterId and closed at upToId, so afterId 10 and upToId 15 yield ids 11 to
   * 15.
   */
  suspend fun listRangeAsc(threadId: Long, afterId: Long, upToId: Long): List<MessageEntity>

  @Query(
    """
    SELECT COUNT(*) FROM messages
    WHERE thread_id = :threadId
      AND id > :afterId
      AND sender_type = 'user'
      AND delivery_state IN ('complete', 'failed')
    """
  )
  /**
   * Counts only messages with sender_type 'user' after afterId.
   */
  suspend fun countAfter(threadId: Long, afterId: Long): Int

  /**
   * Includes every delivery_state, newest first.
   */
  @Query("SELECT * FROM messages WHERE thread_id = :threadId ORDER BY id DESC LIMIT :limit")
  fun observeLatestDesc(threadId: Long, limit: Int): Flow<List<MessageEntity>>
}
