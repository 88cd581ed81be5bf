/*
 * Keeps the single ilink_state row (id 1) and writes each polled batch of inbox items in the same
 * transaction as the updated state.
 */
package com.quatadex.agent.data.db.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Transaction
import androidx.room.Upsert
import com.quatadex.agent.`data`.db.entity.ILinkStateEntity
import com.quatadex.agent.`data`.db.entity.InboxItemEntity
import kotlinx.coroutines.flow.Flow

@Dao
public interface ILinkStateDao {
  @Upsert
  public suspend fun upsert(state: ILinkStateEntity)

  /**
   * With IGNORE, items that clash with an existing row are skipped, and Room reports -1 for each
   * skipped entry in the returned list.
   */
  @Insert(onConflict = OnConflictStrategy.IGNORE)
  public suspend fun insertInboxItemsIgnore(items: List<InboxItemEntity>): List<Long>

  @Query(value = "SELECT * FROM ilink_state WHERE id = 1")
  public fun observe(): Flow<ILinkStateEntity?>

  @Query(value = "SELECT * FROM ilink_state WHERE id = 1")
  public suspend fun `get`(): ILinkStateEntity?

  /**
   * Stores the poll cursor and the time of the successful poll; a null cursor keeps the stored one.
   */
  @Query(value = "UPDATE ilink_state SET get_updates_buf = COALESCE(:getUpdatesBuf, get_updates_buf), last_poll_ok_at = :lastPollOkAt WHERE id = 1")
  public suspend fun updateCursor(getUpdatesBuf: String?, lastPollOkAt: Long): Int

  /**
   * The items and the state commit or roll back together, so a failure in either leaves neither
   * written; an empty batch skips the insert and returns an empty list.
   */
  @Transaction
  public suspend fun commitPollBatch(items: List<InboxItemEntity>, state: ILinkStateEntity):
      List<Long> {
    val collectedRowIds: List<Long> = if (items.isEmpty()) {
      emptyList()
    } else {
      insertInboxItemsIgnore(items)
    }
    upsert(state)
    return collectedRowIds
  }
}
