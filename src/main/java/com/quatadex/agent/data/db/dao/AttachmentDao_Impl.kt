package com.quatadex.agent.data.db.dao

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.util.appendPlaceholders
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.getTotalChangedRows
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import com.quatadex.agent.data.db.entity.AttachmentEntity
import javax.annotation.processing.Generated
import kotlin.reflect.KClass

@Generated(value = ["androidx.room.RoomProcessor"])
@Suppress(names = ["UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION", "REMOVAL"])
public class AttachmentDao_Impl(
  __db: RoomDatabase,
) : AttachmentDao {
  private val __db: RoomDatabase

  private val __insertAdapterOfAttachmentEntity: EntityInsertAdapter<AttachmentEntity>
  init {
    this.__db = __db
    this.__insertAdapterOfAttachmentEntity = object : EntityInsertAdapter<AttachmentEntity>() {
      protected override fun createQuery(): String = "INSERT OR ABORT INTO `attachments` (`id`,`message_id`,`path`,`mime`,`sha256`,`vision_caption`) VALUES (nullif(?, 0),?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: AttachmentEntity) {
        statement.bindLong(1, entity.id)
        statement.bindLong(2, entity.messageId)
        statement.bindText(3, entity.path)
        statement.bindText(4, entity.mime)
        statement.bindText(5, entity.sha256)
        val _tmpVisionCaption: String? = entity.visionCaption
        if (_tmpVisionCaption == null) {
          statement.bindNull(6)
        } else {
          statement.bindText(6, _tmpVisionCaption)
        }
      }
    }
  }

  public override suspend fun insert(attachment: AttachmentEntity): Long = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfAttachmentEntity.insertAndReturnId(_connection, attachment)
  }

  /**
   * One transaction for the whole list; the ids come back in input order.
   */
  public override suspend fun insertAll(attachments: List<AttachmentEntity>): List<Long> = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfAttachmentEntity.insertAndReturnIdsList(_connection, attachments)
  }

  public override suspend fun listByMessageId(messageId: Long): List<AttachmentEntity> {
    val _sql: String = "SELECT * FROM attachments WHERE message_id = ? ORDER BY id ASC"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        _stmt.bindLong(1, messageId)
        __readAttachments(_stmt)
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun listByMessageIds(messageIds: List<Long>): List<AttachmentEntity> {
    // One placeholder per id, so the statement text depends on the list size.
    val _stringBuilder: StringBuilder = StringBuilder()
    _stringBuilder.append("SELECT * FROM attachments WHERE message_id IN (")
    val _inputSize: Int = messageIds.size
    appendPlaceholders(_stringBuilder, _inputSize)
    _stringBuilder.append(") ORDER BY message_id ASC, id ASC")
    val _sql: String = _stringBuilder.toString()
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        for (_item: Long in messageIds) {
          _stmt.bindLong(_argIndex, _item)
          _argIndex++
        }
        __readAttachments(_stmt)
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun listAll(): List<AttachmentEntity> {
    val _sql: String = "SELECT * FROM attachments ORDER BY id ASC"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        __readAttachments(_stmt)
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun updatePath(id: Long, path: String): Int {
    val _sql: String = "UPDATE attachments SET path = ? WHERE id = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        _stmt.bindText(1, path)
        _stmt.bindLong(2, id)
        _stmt.step()
        getTotalChangedRows(_connection)
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun updateVisionCaption(id: Long, visionCaption: String): Int {
    val _sql: String = "UPDATE attachments SET vision_caption = ? WHERE id = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        _stmt.bindText(1, visionCaption)
        _stmt.bindLong(2, id)
        _stmt.step()
        getTotalChangedRows(_connection)
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Maps every remaining row of a `SELECT * FROM attachments` statement, in order.
   */
  private fun __readAttachments(_stmt: SQLiteStatement): MutableList<AttachmentEntity> {
    val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
    val _columnIndexOfMessageId: Int = getColumnIndexOrThrow(_stmt, "message_id")
    val _columnIndexOfPath: Int = getColumnIndexOrThrow(_stmt, "path")
    val _columnIndexOfMime: Int = getColumnIndexOrThrow(_stmt, "mime")
    val _columnIndexOfSha256: Int = getColumnIndexOrThrow(_stmt, "sha256")
    val _columnIndexOfVisionCaption: Int = getColumnIndexOrThrow(_stmt, "vision_caption")
    val _result: MutableList<AttachmentEntity> = mutableListOf()
    while (_stmt.step()) {
      _result.add(AttachmentEntity(
        id = _stmt.getLong(_columnIndexOfId),
        messageId = _stmt.getLong(_columnIndexOfMessageId),
        path = _stmt.getText(_columnIndexOfPath),
        mime = _stmt.getText(_columnIndexOfMime),
        sha256 = _stmt.getText(_columnIndexOfSha256),
        visionCaption = if (_stmt.isNull(_columnIndexOfVisionCaption)) null else _stmt.getText(_columnIndexOfVisionCaption),
      ))
    }
    return _result
  }

  public companion object {
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
