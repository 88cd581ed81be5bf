/*
 * Keeps memory items and a log of operations on them. Items are read per scope and client and
 * written either freely through updateItem or through updateItemWithVersionCheck, which treats
 * updated_at as a version. Operations are grouped by batch_id and marked undone by setting
 * undone_at once.
 */
package com.quatadex.agent.data.db.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query
import androidx.room.Update

import com.quatadex.agent.data.db.entity.MemoryItemEntity
import com.quatadex.agent.data.db.entity.MemoryOpEntity

import kotlinx.coroutines.flow.Flow

@Dao
interface MemoryDao {
  /** 列出指定 scope 与 clientId 下的活跃记忆条目。*/
  @Query("""
    SELECT * FROM memory_items
    WHERE scope = :scope
      AND status = 'active'
      AND (client_id IS :clientId OR (:clientId IS NULL AND client_id IS NULL))
    ORDER BY level ASC, updated_at DESC
  """)
  /**
   * client_id IS :clientId is a null-aware equality: a null clientId matches only rows without a
   * client, and 7 matches only client 7. Results come lower level first, then most recently
   * updated.
   */
  suspend fun listActiveByScope(scope: String, clientId: Long?): List<MemoryItemEntity>

  @Query("""
    SELECT * FROM memory_items
    WHERE scope = :scope
      AND (client_id IS :clientId OR (:clientId IS NULL AND client_id IS NULL))
    ORDER BY level ASC, updated_at DESC
  """)
  /**
   * Same filter as listActiveByScope, but keeps items of every status.
   */
  fun observeByScope(scope: String, clientId: Long?): Flow<List<MemoryItemEntity>>

  @Insert
  suspend fun insertItem(item: MemoryItemEntity): Long

  @Update
  suspend fun updateItem(item: MemoryItemEntity): Int

  /**
   * 精确更新单条记忆（乐观锁）：仅当 updated_at 仍等于 expectedVersion 且条目仍为 active 时写入。
   */
  @Query("""
    UPDATE memory_items
    SET
      content = :content,
      kind = :kind,
      level = :level,
      confidence = :confidence,
      status = :status,
      superseded_by = :supersededBy,
      pinned = :pinned,
      valid_until = :validUntil,
      source_ref = :sourceRef,
      updated_at = :updatedAt
    WHERE id = :id AND updated_at = :expectedVersion AND status = 'active'
  """)
  /**
   * Returns 1 if the row was written and 0 otherwise. An item read with updated_at 1000 and since
   * changed to 1005 by another writer fails with expectedVersion 1000, and the caller has to
   * re-read it. updatedAt should differ from expectedVersion, or a later write cannot tell that
   * the change happened.
   */
  suspend fun updateItemWithVersionCheck(
    id: Long,
    expectedVersion: Long,
    content: String,
    kind: String,
    level: Int,
    confidence: String,
    status: String,
    supersededBy: Long?,
    pinned: Boolean,
    validUntil: Long?,
    sourceRef: String?,
    updatedAt: Long,
  ): Int

  @Query("SELECT * FROM memory_items WHERE id = :id")
  suspend fun getItemById(id: Long): MemoryItemEntity?

  @Insert
  suspend fun insertOp(op: MemoryOpEntity): Long

  @Query("SELECT * FROM memory_ops WHERE id = :id")
  suspend fun getOpById(id: Long): MemoryOpEntity?

  @Query("SELECT * FROM memory_ops WHERE batch_id = :batchId ORDER BY id ASC")
  suspend fun listOpsByBatch(batchId: String): List<MemoryOpEntity>

  /**
   * The undone_at IS NULL guard makes a repeated undo return 0 and keep the first timestamp;
   * markBatchUndone below does the same per batch.
   */
  @Query("UPDATE memory_ops SET undone_at = :undoneAt WHERE id = :id AND undone_at IS NULL")
  suspend fun markOpUndone(id: Long, undoneAt: Long): Int

  @Query("UPDATE memory_ops SET undone_at = :undoneAt WHERE batch_id = :batchId AND undone_at IS NULL")
  suspend fun markBatchUndone(batchId: String, undoneAt: Long): Int

  /** 列出最近的 ops，按 id 倒序（最新在前）。*/
  @Query("SELECT * FROM memory_ops ORDER BY id DESC LIMIT :limit")
  fun observeRecentOps(limit: Int): Flow<List<MemoryOpEntity>>

  /**
   * BETWEEN includes both ends.
   */
  @Query("SELECT * FROM memory_ops WHERE created_at BETWEEN :startMillis AND :endMillis ORDER BY id DESC")
  suspend fun listOpsBetween(startMillis: Long, endMillis: Long): List<MemoryOpEntity>
}
