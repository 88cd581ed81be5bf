/*
 * Saves the single ILinkStateEntity into ilink_state with INSERT OR REPLACE, so writing a row
 * whose id already exists replaces it. bind fills the four placeholders in column order.
 */
package com.quatadex.agent.data.db.dao

import androidx.room.EntityInsertAdapter
import androidx.sqlite.SQLiteStatement

import com.quatadex.agent.data.db.entity.ILinkStateEntity

class ILinkStateInsertAdapter: EntityInsertAdapter<ILinkStateEntity>() {
  protected override fun createQuery(): String =
      "INSERT OR REPLACE INTO `ilink_state` (`id`,`get_updates_buf`,`session_state`,`last_poll_ok_at`) VALUES (?,?,?,?)"

  protected override fun bind(statement: SQLiteStatement, entity: ILinkStateEntity) {
    // The id is widened to Long, and a null lastPollOkAt is stored as SQL NULL.
    statement.bindLong(1, entity.id.toLong())
    statement.bindText(2, entity.getUpdatesBuf)
    statement.bindText(3, entity.sessionState)
    val _tmpLastPollOkAt: Long? = entity.lastPollOkAt
    if (_tmpLastPollOkAt == null) {
      statement.bindNull(4)
    } else {
      statement.bindLong(4, _tmpLastPollOkAt)
    }
  }
}
