package com.quatadex.agent.data.db.dao

import androidx.room.EntityDeleteOrUpdateAdapter
import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.getTotalChangedRows
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import com.quatadex.agent.data.db.DbConstants.MessageRole
import com.quatadex.agent.data.db.DbConstants.MessageStatus
import com.quatadex.agent.data.db.entity.MessageEntity
import javax.annotation.processing.Generated
import kotlin.reflect.KClass
import kotlinx.coroutines.flow.Flow

/**
 * The schema has no delivery_state or sender_type column: the annotations' filter on finished
 * messages ('complete', 'failed') reads `status` IN ('complete', 'error') here, and the sender is
 * `role`. Both values are bound as parameters.
 */
@Generated(value = ["androidx.room.RoomProcessor"])
@Suppress(names = ["UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION", "REMOVAL"])
public class MessageDao_Impl(
  __db: RoomDatabase,
) : MessageDao {
  private val __db: RoomDatabase

  private val __insertAdapterOfMessageEntity: EntityInsertAdapter<MessageEntity>

  private val __updateAdapterOfMessageEntity: EntityDeleteOrUpdateAdapter<MessageEntity>
  init {
    this.__db = __db
    this.__insertAdapterOfMessageEntity = object : EntityInsertAdapter<MessageEntity>() {
      protected override fun createQuery(): String = "INSERT OR ABORT INTO `messages` (`id`,`thread_id`,`role`,`content`,`status`,`tool_calls_json`,`tool_call_id`,`token_estimate`,`created_at`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: MessageEntity) {
        __bindMessage(statement, entity)
      }
    }
    this.__updateAdapterOfMessageEntity = object : EntityDeleteOrUpdateAdapter<MessageEntity>() {
      protected override fun createQuery(): String = "UPDATE OR ABORT `messages` SET `id` = ?,`thread_id` = ?,`role` = ?,`content` = ?,`status` = ?,`tool_calls_json` = ?,`tool_call_id` = ?,`token_estimate` = ?,`created_at` = ? WHERE `id` = ?"

      protected override fun bind(statement: SQLiteStatement, entity: MessageEntity) {
        __bindMessage(statement, entity)
        statement.bindLong(10, entity.id)
      }
    }
  }

  /**
   * Binds the nine columns in table order at indexes 1 to 9.
   */
  private fun __bindMessage(statement: SQLiteStatement, entity: MessageEntity) {
    statement.bindLong(1, entity.id)
    statement.bindLong(2, entity.threadId)
    statement.bindText(3, entity.role)
    statement.bindText(4, entity.content)
    statement.bindText(5, entity.status)
    val _tmpToolCallsJson: String? = entity.toolCallsJson
    if (_tmpToolCallsJson == null) {
      statement.bindNull(6)
    } else {
      statement.bindText(6, _tmpToolCallsJson)
    }
    val _tmpToolCallId: String? = entity.toolCallId
    if (_tmpToolCallId == null) {
      statement.bindNull(7)
    } else {
      statement.bindText(7, _tmpToolCallId)
    }
    statement.bindLong(8, entity.tokenEstimate.toLong())
    statement.bindLong(9, entity.createdAt)
  }

  public override suspend fun insert(message: MessageEntity): Long = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfMessageEntity.insertAndReturnId(_connection, message)
  }

  public override suspend fun update(message: MessageEntity): Int = performSuspending(__db, false, true) { _connection ->
    __updateAdapterOfMessageEntity.handle(_connection, message)
  }

  public override suspend fun updateOutcome(
    id: Long,
    content: String,
    status: String,
    toolCallsJson: String?,
    tokenEstimate: Int,
  ): Int {
    val _sql: String = "UPDATE messages SET content = ?, status = ?, tool_calls_json = ?, token_estimate = ? WHERE id = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        _stmt.bindText(1, content)
        _stmt.bindText(2, status)
        if (toolCallsJson == null) {
          _stmt.bindNull(3)
        } else {
          _stmt.bindText(3, toolCallsJson)
        }
        _stmt.bindLong(4, tokenEstimate.toLong())
        _stmt.bindLong(5, id)
        _stmt.step()
        getTotalChangedRows(_connection)
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun getById(id: Long): MessageEntity? {
    val _sql: String = "SELECT * FROM messages WHERE id = ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        _stmt.bindLong(1, id)
        __readMessages(_stmt).firstOrNull()
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun listActiveComplete(threadId: Long, contextStartMsgId: Long): List<MessageEntity> {
    val _sql: String = """
        |
        |    SELECT * FROM messages
        |    WHERE thread_id = ?
        |      AND (? = 0 OR id >= ?)
        |      AND status IN (?, ?)
        |    ORDER BY id ASC
        |    
        """.trimMargin()
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        _stmt.bindLong(1, threadId)
        // contextStartMsgId fills both the "no bound" test and the bound itself.
        _stmt.bindLong(2, contextStartMsgId)
        _stmt.bindLong(3, contextStartMsgId)
        _stmt.bindText(4, MessageStatus.COMPLETE)
        _stmt.bindText(5, MessageStatus.ERROR)
        __readMessages(_stmt)
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun getLatest(threadId: Long): MessageEntity? {
    val _sql: String = "SELECT * FROM messages WHERE thread_id = ? ORDER BY id DESC LIMIT 1"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        _stmt.bindLong(1, threadId)
        __readMessages(_stmt).firstOrNull()
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun listPageDesc(threadId: Long, beforeId: Long?, limit: Int): List<MessageEntity> {
    val _sql: String = """
        |
        |    SELECT * FROM messages
        |    WHERE thread_id = ?
        |      AND status IN (?, ?)
        |      AND (? IS NULL OR id < ?)
        |    ORDER BY id DESC
        |    LIMIT ?
        |    
        """.trimMargin()
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        _stmt.bindLong(1, threadId)
        _stmt.bindText(2, MessageStatus.COMPLETE)
        _stmt.bindText(3, MessageStatus.ERROR)
        if (beforeId == null) {
          _stmt.bindNull(4)
          _stmt.bindNull(5)
        } else {
          _stmt.bindLong(4, beforeId)
          _stmt.bindLong(5, beforeId)
        }
        _stmt.bindLong(6, limit.toLong())
        __readMessages(_stmt)
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun listAfterAsc(threadId: Long, afterId: Long): List<MessageEntity> {
    val _sql: String = """
        |
        |    SELECT * FROM messages
        |    WHERE thread_id = ?
        |      AND status IN (?, ?)
        |      AND id > ?
        |    ORDER BY id ASC
        |    
        """.trimMargin()
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        _stmt.bindLong(1, threadId)
        _stmt.bindText(2, MessageStatus.COMPLETE)
        _stmt.bindText(3, MessageStatus.ERROR)
        _stmt.bindLong(4, afterId)
        __readMessages(_stmt)
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun listRangeAsc(threadId: Long, afterId: Long, upToId: Long): List<MessageEntity> {
    val _sql: String = """
        |
        |    SELECT * FROM messages
        |    WHERE thread_id = ?
        |      AND status IN (?, ?)
        |      AND id > ?
        |      AND id <= ?
        |    ORDER BY id ASC
        |    
        """.trimMargin()
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        _stmt.bindLong(1, threadId)
        _stmt.bindText(2, MessageStatus.COMPLETE)
        _stmt.bindText(3, MessageStatus.ERROR)
        _stmt.bindLong(4, afterId)
        _stmt.bindLong(5, upToId)
        __readMessages(_stmt)
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun countAfter(threadId: Long, afterId: Long): Int {
    val _sql: String = """
        |
        |    SELECT COUNT(*) FROM messages
        |    WHERE thread_id = ?
        |      AND id > ?
        |      AND role = ?
        |      AND status IN (?, ?)
        |    
        """.trimMargin()
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        _stmt.bindLong(1, threadId)
        _stmt.bindLong(2, afterId)
        _stmt.bindText(3, MessageRole.USER)
        _stmt.bindText(4, MessageStatus.COMPLETE)
        _stmt.bindText(5, MessageStatus.ERROR)
        val _result: Int
        if (_stmt.step()) {
          _result = _stmt.getLong(0).toInt()
        } else {
          _result = 0
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override fun observeLatestDesc(threadId: Long, limit: Int): Flow<List<MessageEntity>> {
    val _sql: String = "SELECT * FROM messages WHERE thread_id = ? ORDER BY id DESC LIMIT ?"
    return createFlow(__db, false, arrayOf("messages")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        _stmt.bindLong(1, threadId)
        _stmt.bindLong(2, limit.toLong())
        __readMessages(_stmt)
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Maps every remaining row of a `SELECT * FROM messages` statement, in order.
   */
  private fun __readMessages(_stmt: SQLiteStatement): MutableList<MessageEntity> {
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
    return _result
  }

  public companion object {
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
