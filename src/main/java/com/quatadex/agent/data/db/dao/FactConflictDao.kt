/*
 * Declares the Room queries for the fact_conflicts table: a conflict is inserted and its row id
 * returned, then read back by id, listed or observed as the client's open ones (newest first), and
 * finally has its status rewritten.
 */
package com.quatadex.agent.data.db.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query
import com.quatadex.agent.`data`.db.entity.FactConflictEntity
import kotlinx.coroutines.flow.Flow

@Dao
public interface FactConflictDao {
  /**
   * An id of 0 is bound as NULL, so SQLite assigns the row id that is returned; a clashing row
   * aborts the insert.
   */
  @Insert
  public suspend fun insert(conflict: FactConflictEntity): Long

  @Query(value = "SELECT * FROM fact_conflicts WHERE id = :id LIMIT 1")
  public suspend fun getById(id: Long): FactConflictEntity?

  @Query(value = "SELECT * FROM fact_conflicts WHERE client_id = :clientId AND status = 'open' ORDER BY created_at DESC")
  public fun observeOpenByClient(clientId: Long): Flow<List<FactConflictEntity>>

  @Query(value = "SELECT * FROM fact_conflicts WHERE client_id = :clientId AND status = 'open' ORDER BY created_at DESC")
  public suspend fun listOpenByClient(clientId: Long): List<FactConflictEntity>

  /**
   * Returns the number of changed rows, so 0 means no conflict has that id.
   */
  @Query(value = "UPDATE fact_conflicts SET status = :status WHERE id = :id")
  public suspend fun updateStatus(id: Long, status: String): Int
}
