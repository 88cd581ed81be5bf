/*
 * Reads and updates inbox_items as items move through the pipeline: they are inserted with
 * duplicates skipped, attributed to a client per session, have their media fetched in stage 1, and
 * are then extracted and summarized in stage 2 before the session can be archived.
 * updateStage2Progress writes results and backoff only while the row is still in received,
 * extracting or summarizing, so a row that has left those stages is untouched and the call returns
 * 0. Stage names are SQL literals here, so the DbConstants values passed by bindSessionClient must
 * equal them for re-queued items to be picked up.
 */
package com.quatadex.agent.data.db.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

import com.quatadex.agent.data.db.DbConstants
import com.quatadex.agent.data.db.entity.InboxItemEntity

import kotlinx.coroutines.flow.Flow

/**
 * Methods returning Flow re-run their query and emit again whenever inbox_items changes, while
 * suspend methods run once per call.
 */
@Dao
interface InboxDao {
  // -- 插入（冲突时忽略）--
  @Insert(onConflict = OnConflictStrategy.IGNORE)
  suspend fun insertIgnore(item: InboxItemEntity): Long

  /**
   * Returns one row id per input item in the same order, with -1 for each item skipped by the
   * conflict rule.
   */
  @Insert(onConflict = OnConflictStrategy.IGNORE)
  suspend fun insertIgnoreAll(items: List<InboxItemEntity>): List<Long>

  /** A redelivered item (same source and external id) is skipped and gives -1, as insertIgnore. */
  suspend fun insert(item: InboxItemEntity): Long = insertIgnore(item)

  // -- 按 source+external_id 查（去重）--
  @Query("SELECT * FROM inbox_items WHERE source = :source AND external_id = :externalId LIMIT 1")
  suspend fun getBySourceAndExternalId(source: String, externalId: String): InboxItemEntity?

  @Query("SELECT * FROM inbox_items WHERE id = :id")
  suspend fun getById(id: Long): InboxItemEntity?

  // -- 按 stage 计数 --
  @Query("SELECT COUNT(*) FROM inbox_items WHERE stage = :stage")
  fun countByStage(stage: String): Flow<Int>

  // -- 按 stage 观察 --
  @Query("SELECT * FROM inbox_items WHERE stage = :stage ORDER BY created_at DESC")
  fun observeByStage(stage: String): Flow<List<InboxItemEntity>>

  // -- 全量观察 --
  @Query("SELECT * FROM inbox_items ORDER BY created_at DESC LIMIT 50")
  fun observeAll(): Flow<List<InboxItemEntity>>

  // -- 待归类队列 --

  /** 观察「待归类」队列（按入队时间倒序，最多 100 条）。*/
  @Query("SELECT * FROM inbox_items WHERE stage = 'needs_client' ORDER BY created_at DESC LIMIT 100")
  fun observeNeedsClient(): Flow<List<InboxItemEntity>>

  /** 按 sessionId 取该 session 里全部条目。*/
  @Query("SELECT * FROM inbox_items WHERE session_id = :sessionId ORDER BY created_at ASC")
  suspend fun listBySession(sessionId: String): List<InboxItemEntity>

  /** 把整个 session 的所有条目同步 attribution/client/stage。*/
  @Query("UPDATE inbox_items SET client_id = :clientId, attribution = :attribution, stage = :stage WHERE session_id = :sessionId")
  suspend fun assignClientToSession(sessionId: String, clientId: Long, attribution: String, stage: String): Int

  /** The owner named the client: the whole session is attributed explicitly and queued again. */
  suspend fun bindSessionClient(sessionId: String, clientId: Long): Int =
    assignClientToSession(sessionId, clientId, DbConstants.InboxAttribution.EXPLICIT, DbConstants.InboxStage.RECEIVED)

  /** 把 session 内未归类的条目标记为 needs_client。*/
  @Query("UPDATE inbox_items SET stage = 'needs_client' WHERE session_id = :sessionId AND client_id IS NULL AND attribution = 'unknown'")
  suspend fun markSessionNeedsClient(sessionId: String): Int

  // -- Stage 1 媒体下载 --

  /** 列出待下载的媒体条目（stage=received，附带 media_meta_json）。*/
  @Query("SELECT id FROM inbox_items WHERE stage = 'received' AND media_meta_json IS NOT NULL ORDER BY created_at ASC LIMIT :limit")
  suspend fun listPendingMediaIds(limit: Int = 50): List<Long>

  /**
   * Keyset paging over ids: pass the largest id of the previous page as afterId, so a page ending
   * at 812 leads to afterId 812. Ordering by id rather than created_at keeps pages stable while
   * earlier items leave the received stage.
   */
  @Query("SELECT id FROM inbox_items WHERE id > :afterId AND stage = 'received' AND media_meta_json IS NOT NULL ORDER BY id ASC LIMIT :limit")
  suspend fun listPendingMediaIdsAfter(afterId: Long, limit: Int = 50): List<Long>

  /**
   * Picks rows whose media_meta_json starts with '{'. A caller that rewrites each row through
   * updateMediaMetaJson to a value not starting with '{' drains the set, but a rewritten value
   * that still starts with '{' is returned again.
   */
  @Query("SELECT * FROM inbox_items WHERE media_meta_json IS NOT NULL AND media_meta_json LIKE '{%' ORDER BY id ASC LIMIT :limit")
  suspend fun listLegacyPlaintextMediaMeta(limit: Int = 100): List<InboxItemEntity>

  /**
   * Setting null also drops the item from both pending-media lists, which require media_meta_json
   * to be non-null.
   */
  @Query("UPDATE inbox_items SET media_meta_json = :mediaMetaJson WHERE id = :id")
  suspend fun updateMediaMetaJson(id: Long, mediaMetaJson: String?): Int

  /** 写入媒体结果。*/
  @Query("UPDATE inbox_items SET media_path = :mediaPath, media_sha256 = :mediaSha256, media_status = :mediaStatus WHERE id = :id")
  suspend fun updateMedia(id: Long, mediaPath: String?, mediaSha256: String?, mediaStatus: String): Int

  // -- Stage 2 提取/总结 --

  /** 观察待处理的 Stage 2 条目数（媒体已 ready 且已归类）。*/
  @Query("SELECT COUNT(*) FROM inbox_items WHERE stage IN ('received', 'extracting') AND media_status = 'ready' AND client_id IS NOT NULL")
  fun countPendingStage2(): Flow<Int>

  /**
   * Unlike countPendingStage2, this also counts 'summarizing' rows and returns a single value
   * instead of a Flow.
   */
  @Query("SELECT COUNT(*) FROM inbox_items WHERE stage IN ('received', 'extracting', 'summarizing') AND media_status = 'ready' AND client_id IS NOT NULL")
  suspend fun countAttributedPendingStage2(): Int

  /**
   * Leaves out 'extracting' rows and any row whose extract_status is not 'ready' or 'skipped'.
   */
  @Query("SELECT COUNT(*) FROM inbox_items WHERE stage IN ('received', 'summarizing') AND media_status = 'ready' AND extract_status IN ('ready', 'skipped') AND client_id IS NOT NULL")
  suspend fun countAttributedPendingPdfs(): Int

  /**
   * Only rows that are due are returned. With nowMillis 9000, a row whose next_attempt_at is 10000
   * waits, while a reset row with 0 is taken at once. Rows come oldest created_at first, capped at
   * limit.
   */
  @Query("SELECT * FROM inbox_items WHERE stage IN ('received', 'extracting', 'summarizing') AND media_status = 'ready' AND client_id IS NOT NULL AND next_attempt_at <= :nowMillis ORDER BY created_at ASC LIMIT :limit")
  suspend fun listRunnableStage2(nowMillis: Long, limit: Int): List<InboxItemEntity>

  /**
   * Same as listRunnableStage2, but only rows whose extraction is already 'ready' or 'skipped'.
   */
  @Query("SELECT * FROM inbox_items WHERE stage IN ('received', 'extracting', 'summarizing') AND media_status = 'ready' AND client_id IS NOT NULL AND extract_status IN ('ready', 'skipped') AND next_attempt_at <= :nowMillis ORDER BY created_at ASC LIMIT :limit")
  suspend fun listRunnableAttributedExtraction(nowMillis: Long, limit: Int): List<InboxItemEntity>

  /**
   * Groups rows that have a client_id by session and keeps a session only when none of those rows
   * is in received, extracting or summarizing and its newest created_at is at or before nowMillis.
   * Passing now minus a delay therefore yields a quiet period. A session with one 'received' row
   * gives SUM 1 and is left out, and rows without a client_id are not considered at all.
   */
  @Query("SELECT session_id FROM inbox_items WHERE client_id IS NOT NULL GROUP BY session_id HAVING SUM(CASE WHEN stage IN ('received', 'extracting', 'summarizing') THEN 1 ELSE 0 END) = 0 AND MAX(created_at) <= :nowMillis ORDER BY MAX(created_at) ASC LIMIT :limit")
  suspend fun listSessionIdsReadyToArchive(nowMillis: Long, limit: Int): List<String>

  /** 写入提取/总结进度。*/
  @Query("UPDATE inbox_items SET extract_status = :extractStatus, extracted_text = :extractedText, stage = :stage, attempts = :attempts, next_attempt_at = :nextAttemptAt, last_error_class = :lastErrorClass WHERE id = :id AND stage IN ('received', 'extracting', 'summarizing')")
  suspend fun updateStage2Progress(
    id: Long,
    extractStatus: String,
    extractedText: String?,
    stage: String,
    attempts: Int,
    nextAttemptAt: Long,
    lastErrorClass: String?,
  ): Int

  // -- 失败重置 --

  /** 观察失败条目列表。*/
  @Query("SELECT * FROM inbox_items WHERE stage = 'failed' ORDER BY created_at DESC")
  fun observeFailed(): Flow<List<InboxItemEntity>>

  /** 单条重置为最早可重试状态。*/
  @Query("UPDATE inbox_items SET stage = 'received', last_error_class = NULL, next_attempt_at = 0 WHERE id = :id AND stage = 'failed'")
  suspend fun resetFailedItem(id: Long): Int

  /** 全量重置所有 failed 条目为最早可重试状态。*/
  @Query("UPDATE inbox_items SET stage = 'received', last_error_class = NULL, next_attempt_at = 0 WHERE stage = 'failed'")
  suspend fun resetAllFailedItems(): Int

  // -- 归类更新 --

  /** 更新归类与建议 client。*/
  @Query("UPDATE inbox_items SET attribution = :attribution, client_id = :clientId, suggested_client_id = :suggestedClientId WHERE id = :id")
  suspend fun updateAttribution(id: Long, clientId: Long?, attribution: String, suggestedClientId: Long?): Int
}
