package com.quatadex.agent.data.db.dao

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.getTotalChangedRows
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import com.quatadex.agent.data.db.entity.MessageEntity
import com.quatadex.agent.data.db.entity.MessageFtsEntity
import javax.annotation.processing.Generated
import kotlin.reflect.KClass

/**
 * The index is the FTS4 table messages_fts with the one column `tokens`; its rowid is the id of the
 * message whose tokenized content it holds.
 */
@Generated(value = ["androidx.room.RoomProcessor"])
@Suppress(names = ["UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION", "REMOVAL"])
public class MessageFtsDao_Impl(
  __db: RoomDatabase,
) : MessageFtsDao {
  private val __db: RoomDatabase

  private val __insertAdapterOfMessageFtsEntity: EntityInsertAdapter<MessageFtsEntity>
  init {
    this.__db = __db
    // Writing an existing rowid replaces that message's tokens.
    this.__insertAdapterOfMessageFtsEntity = object : EntityInsertAdapter<MessageFtsEntity>() {
      protected override fun createQuery(): String = "INSERT OR REPLACE INTO `messages_fts` (`rowid`,`tokens`) VALUES (nullif(?, 0),?)"

      protected override fun bind(statement: SQLiteStatement, entity: MessageFtsEntity) {
        statement.bindLong(1, entity.rowId)
        statement.bindText(2, entity.tokens)
      }
    }
  }

  public override suspend fun upsert(entry: MessageFtsEntity): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfMessageFtsEntity.insert(_connection, entry)
  }

  public override suspend fun upsertAll(entries: List<MessageFtsEntity>): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfMessageFtsEntity.insert(_connection, entries)
  }

  public override suspend fun searchRowIds(matchQuery: String, limit: Int): List<Long> {
    val _sql: String = "SELECT rowid FROM messages_fts WHERE messages_fts MATCH ? ORDER BY rowid DESC LIMIT ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        _stmt.bindText(1, matchQuery)
        _stmt.bindLong(2, limit.toLong())
        val _result: MutableList<Long> = mutableListOf()
        while (_stmt.step()) {
          _result.add(_stmt.getLong(0))
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * The unqualified `messages_fts` in MATCH is the table's hidden column, which still resolves
   * under the alias f.
   */
  public override suspend fun searchInThread(
    threadId: Long,
    matchQuery: String,
    limit: Int,
  ): List<MessageEntity> {
    val _sql: String = """
        |
        |    SELECT c.* FROM messages AS c
        |    INNER JOIN messages_fts AS f ON c.id = f.rowid
        |    WHERE c.thread_id = ?
        |      AND messages_fts MATCH ?
        |    ORDER BY c.id DESC
        |    LIMIT ?
        |    
        """.trimMargin()
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        _stmt.bindLong(1, threadId)
        _stmt.bindText(2, matchQuery)
        _stmt.bindLong(3, limit.toLong())
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfThreadId: Int = getColumnIndexOrThrow(_stmt, "thread_id")
        val _columnIndexOfRole: Int = getColumnIndexOrThrow(_stmt, "role")
        val _columnIndexOfContent: Int = getColumnIndexOrThrow(_stmt, "content")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _columnIndexOfToolCallsJson: Int = getColumnIndexOrThrow(_stmt, "tool_calls_json")
        val _columnIndexOfToolCallId: Int = getColumnIndexOrThrow(_stmt, "tool_call_id")
        val _columnIndexOfTokenEstimate: Int = getColumnIndexOrThrow(_stmt, "token_estimate")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "created_at")
        val _result: MutableList<MessageEntity> = mutableListOf()
        while (_stmt.step()) {
          _result.add(MessageEntity(
            id = _stmt.getLong(_columnIndexOfId),
            threadId = _stmt.getLong(_columnIndexOfThreadId),
            role = _stmt.getText(_columnIndexOfRole),
            content = _stmt.getText(_columnIndexOfContent),
            status = _stmt.getText(_columnIndexOfStatus),
            toolCallsJson = if (_stmt.isNull(_columnIndexOfToolCallsJson)) null else _stmt.getText(_columnIndexOfToolCallsJson),
            toolCallId = if (_stmt.isNull(_columnIndexOfToolCallId)) null else _stmt.getText(_columnIndexOfToolCallId),
            tokenEstimate = _stmt.getLong(_columnIndexOfTokenEstimate).toInt(),
            createdAt = _stmt.getLong(_columnIndexOfCreatedAt),
          ))
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun deleteByRowId(rowId: Long): Int {
    val _sql: String = "DELETE FROM messages_fts WHERE rowid = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        _stmt.bindLong(1, rowId)
        _stmt.step()
        getTotalChangedRows(_connection)
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun deleteAll(): Int {
    val _sql: String = "DELETE FROM messages_fts"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        _stmt.step()
        getTotalChangedRows(_connection)
      } finally {
        _stmt.close()
      }
    }
  }

  public companion object {
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
