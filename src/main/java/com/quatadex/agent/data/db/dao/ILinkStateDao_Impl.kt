package com.quatadex.agent.data.db.dao

import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.getTotalChangedRows
import androidx.room.util.performInTransactionSuspending
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import com.quatadex.agent.data.db.entity.ILinkStateEntity
import com.quatadex.agent.data.db.entity.InboxItemEntity
import javax.annotation.processing.Generated
import kotlin.reflect.KClass
import kotlinx.coroutines.flow.Flow

/**
 * The state lives in the one row of ilink_state whose id is [ILinkStateEntity.SINGLETON_ID]; every
 * query binds that id.
 */
@Generated(value = ["androidx.room.RoomProcessor"])
@Suppress(names = ["UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION", "REMOVAL"])
public class ILinkStateDao_Impl(
  __db: RoomDatabase,
) : ILinkStateDao {
  private val __db: RoomDatabase

  private val __insertAdapterOfILinkStateEntity: ILinkStateInsertAdapter

  private val __insertAdapterOfInboxItemEntity: ILinkStateInboxItemInsertAdapter
  init {
    this.__db = __db
    this.__insertAdapterOfILinkStateEntity = ILinkStateInsertAdapter()
    this.__insertAdapterOfInboxItemEntity = ILinkStateInboxItemInsertAdapter()
  }

  public override suspend fun upsert(state: ILinkStateEntity): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfILinkStateEntity.insert(_connection, state)
  }

  public override suspend fun insertInboxItemsIgnore(items: List<InboxItemEntity>): List<Long> = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfInboxItemEntity.insertAndReturnIdsList(_connection, items)
  }

  /**
   * Runs the interface's default body in one transaction, so the items and the state commit
   * together.
   */
  public override suspend fun commitPollBatch(items: List<InboxItemEntity>, state: ILinkStateEntity): List<Long> = performInTransactionSuspending(__db) {
    super@ILinkStateDao_Impl.commitPollBatch(items, state)
  }

  public override fun observe(): Flow<ILinkStateEntity?> {
    val _sql: String = "SELECT * FROM ilink_state WHERE id = ?"
    return createFlow(__db, false, arrayOf("ilink_state")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        _stmt.bindLong(1, ILinkStateEntity.SINGLETON_ID.toLong())
        __readState(_stmt)
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun `get`(): ILinkStateEntity? {
    val _sql: String = "SELECT * FROM ilink_state WHERE id = ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        _stmt.bindLong(1, ILinkStateEntity.SINGLETON_ID.toLong())
        __readState(_stmt)
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns 0 when the state row does not exist yet.
   */
  public override suspend fun updateCursor(getUpdatesBuf: String?, lastPollOkAt: Long): Int {
    val _sql: String = "UPDATE ilink_state SET get_updates_buf = COALESCE(?, get_updates_buf), last_poll_ok_at = ? WHERE id = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        if (getUpdatesBuf == null) {
          _stmt.bindNull(1)
        } else {
          _stmt.bindText(1, getUpdatesBuf)
        }
        _stmt.bindLong(2, lastPollOkAt)
        _stmt.bindLong(3, ILinkStateEntity.SINGLETON_ID.toLong())
        _stmt.step()
        getTotalChangedRows(_connection)
      } finally {
        _stmt.close()
      }
    }
  }

  private fun __readState(_stmt: SQLiteStatement): ILinkStateEntity? {
    val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
    val _columnIndexOfGetUpdatesBuf: Int = getColumnIndexOrThrow(_stmt, "get_updates_buf")
    val _columnIndexOfSessionState: Int = getColumnIndexOrThrow(_stmt, "session_state")
    val _columnIndexOfLastPollOkAt: Int = getColumnIndexOrThrow(_stmt, "last_poll_ok_at")
    if (!_stmt.step()) return null
    return ILinkStateEntity(
      id = _stmt.getLong(_columnIndexOfId).toInt(),
      getUpdatesBuf = _stmt.getText(_columnIndexOfGetUpdatesBuf),
      sessionState = _stmt.getText(_columnIndexOfSessionState),
      lastPollOkAt = if (_stmt.isNull(_columnIndexOfLastPollOkAt)) null else _stmt.getLong(_columnIndexOfLastPollOkAt),
    )
  }

  public companion object {
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
