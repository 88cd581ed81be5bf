/*
 * Stores and queries inbox_items rows through a Room database, turning whole InboxItemEntity
 * values into rows and back. One shared insert adapter writes new rows. Each query method prepares
 * its own statement, binds its arguments, steps through the result and builds an entity column by
 * column, then closes the statement in a finally block. Plain reads run through performSuspending
 * in read-only mode, and writes run through performSuspending inside a transaction. The observe
 * and count methods use createFlow, so their Flow runs the query again whenever inbox_items
 * changes. The stage, client_id, media_status and next_attempt_at columns act as a work queue: the
 * list methods pick rows that are due, and the update and reset methods move rows between stages
 * and report how many rows they changed.
 */
package com.quatadex.agent.data.db.dao

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.getTotalChangedRows
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import com.quatadex.agent.data.db.entity.InboxItemEntity
import kotlin.reflect.KClass
import kotlinx.coroutines.flow.Flow

/**
 * Keeps exactly two fields, the database handle and the insert adapter, both set once in init and
 * shared by every method. Every other statement is prepared inside a single call and closed before
 * that call returns, so no statement lives between calls.
 */
@Suppress(names = ["UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION", "REMOVAL", "UnusedImport", "LocalVariableName"])
public class InboxDao_Impl(
  __db: RoomDatabase,
) : InboxDao {
  /**
   * Every method passes this handle to performSuspending or createFlow, and connections are taken
   * from it there; no method here opens or closes a connection itself.
   */
  private val __db: RoomDatabase

  /**
   * Used by both insertIgnore and insertIgnoreAll, so a single row and a batch handle conflicts
   * the same way. Its bind order must follow the column list in its INSERT statement exactly.
   */
  private val __insertAdapterOfInboxItemEntity: EntityInsertAdapter<InboxItemEntity>
  init {
    // The constructor parameter has the same name as the field, so this. is what selects the
    // field.
    this.__db = __db
    // Because the statement uses OR IGNORE, a row that breaks a uniqueness or other constraint is
    // skipped without raising an error, and the rows inserted before it stay in place.
    this.__insertAdapterOfInboxItemEntity = object : EntityInsertAdapter<InboxItemEntity>() {
      // An id of 0 is turned into NULL so SQLite assigns a new row id.
      protected override fun createQuery(): String = "INSERT OR IGNORE INTO `inbox_items` (`id`,`source`,`external_id`,`session_id`,`client_id`,`attribution`,`suggested_client_id`,`msg_type`,`raw_text`,`media_path`,`media_sha256`,`media_meta_json`,`media_status`,`extract_status`,`extracted_text`,`stage`,`attempts`,`next_attempt_at`,`last_error_class`,`source_time`,`created_at`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)"

      // Binds the 21 entity fields to placeholders 1 to 21 in the same order as the column list.
      // Nullable fields bind SQL NULL when their Kotlin value is null; non-null fields are bound
      // directly. If two lines of the same type were swapped, the values would land in the wrong
      // columns and nothing would fail.
      protected override fun bind(statement: SQLiteStatement, entity: InboxItemEntity) {
        // The id is bound as it is and passed through nullif in the SQL. Any id other than 0, for
        // example 42, is stored as given, so it can meet an existing row with that id, and OR
        // IGNORE then drops the new row.
        statement.bindLong(1, entity.id)
        statement.bindText(2, entity.source)
        statement.bindText(3, entity.externalId)
        statement.bindText(4, entity.sessionId)
        // Each nullable property is first copied into a local so that Kotlin can smart-cast it to
        // Long for bindLong; the same pattern repeats for every nullable column below.
        val _tmpClientId: Long? = entity.clientId
        if (_tmpClientId == null) {
          statement.bindNull(5)
        } else {
          statement.bindLong(5, _tmpClientId)
        }
        statement.bindText(6, entity.attribution)
        val _tmpSuggestedClientId: Long? = entity.suggestedClientId
        if (_tmpSuggestedClientId == null) {
          statement.bindNull(7)
        } else {
          statement.bindLong(7, _tmpSuggestedClientId)
        }
        statement.bindText(8, entity.msgType)
        val _tmpRawText: String? = entity.rawText
        if (_tmpRawText == null) {
          statement.bindNull(9)
        } else {
          statement.bindText(9, _tmpRawText)
        }
        val _tmpMediaPath: String? = entity.mediaPath
        if (_tmpMediaPath == null) {
          statement.bindNull(10)
        } else {
          statement.bindText(10, _tmpMediaPath)
        }
        val _tmpMediaSha256: String? = entity.mediaSha256
        if (_tmpMediaSha256 == null) {
          statement.bindNull(11)
        } else {
          statement.bindText(11, _tmpMediaSha256)
        }
        val _tmpMediaMetaJson: String? = entity.mediaMetaJson
        if (_tmpMediaMetaJson == null) {
          statement.bindNull(12)
        } else {
          statement.bindText(12, _tmpMediaMetaJson)
        }
        statement.bindText(13, entity.mediaStatus)
        statement.bindText(14, entity.extractStatus)
        val _tmpExtractedText: String? = entity.extractedText
        if (_tmpExtractedText == null) {
          statement.bindNull(15)
        } else {
          statement.bindText(15, _tmpExtractedText)
        }
        statement.bindText(16, entity.stage)
        // attempts is an Int in the entity, but the statement binds integers as Long. Every read
        // converts it back with toInt().
        statement.bindLong(17, entity.attempts.toLong())
        // The scheduling queries test next_attempt_at <= nowMillis, so storing 0 here makes the
        // row due at once for any non-negative nowMillis.
        statement.bindLong(18, entity.nextAttemptAt)
        val _tmpLastErrorClass: String? = entity.lastErrorClass
        if (_tmpLastErrorClass == null) {
          statement.bindNull(19)
        } else {
          statement.bindText(19, _tmpLastErrorClass)
        }
        // Both times are non-null Longs. observeNeedsClient and listBySession sort on source_time,
        // while observeFailed sorts on created_at.
        statement.bindLong(20, entity.sourceTime)
        statement.bindLong(21, entity.createdAt)
      }
    }
  }

  /**
   * Inserts one row inside a write transaction and returns its row id. When OR IGNORE skips the
   * row, no row is inserted and the returned value is -1 instead of an id, so a caller can check
   * for -1 to tell a skipped duplicate from a fresh insert.
   */
  public override suspend fun insertIgnore(item: InboxItemEntity): Long = performSuspending(__db, false, true) { _connection ->
    val _result: Long = __insertAdapterOfInboxItemEntity.insertAndReturnId(_connection, item)
    _result
  }

  /**
   * Inserts every item inside one transaction and returns one value per item in input order, with
   * -1 for each item that OR IGNORE skipped. An empty input gives an empty list. An error other
   * than an ignored conflict ends the transaction, so the inserts already made in the batch are
   * rolled back.
   */
  public override suspend fun insertIgnoreAll(items: List<InboxItemEntity>): List<Long> = performSuspending(__db, false, true) { _connection ->
    val _result: List<Long> = __insertAdapterOfInboxItemEntity.insertAndReturnIdsList(_connection, items)
    _result
  }

  /**
   * Returns the row with this id, or null when no row has it; the lookup runs read-only outside a
   * transaction, because a single SELECT needs no grouping.
   */
  public override suspend fun getById(id: Long): InboxItemEntity? {
    // LIMIT 1 lets SQLite stop at the first match, and the code reads at most one row in any case.
    val _sql: String = "SELECT * FROM inbox_items WHERE id = ? LIMIT 1"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // Statement placeholders are numbered from 1, while result columns are read from 0.
        _stmt.bindLong(_argIndex, id)
        // Each column position is looked up by name on the prepared statement, so the mapping does
        // not depend on the order of columns in SELECT *. A missing column throws here, before any
        // row is read, and the finally block still closes the statement.
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfSource: Int = getColumnIndexOrThrow(_stmt, "source")
        val _columnIndexOfExternalId: Int = getColumnIndexOrThrow(_stmt, "external_id")
        val _columnIndexOfSessionId: Int = getColumnIndexOrThrow(_stmt, "session_id")
        val _columnIndexOfClientId: Int = getColumnIndexOrThrow(_stmt, "client_id")
        val _columnIndexOfAttribution: Int = getColumnIndexOrThrow(_stmt, "attribution")
        val _columnIndexOfSuggestedClientId: Int = getColumnIndexOrThrow(_stmt, "suggested_client_id")
        val _columnIndexOfMsgType: Int = getColumnIndexOrThrow(_stmt, "msg_type")
        val _columnIndexOfRawText: Int = getColumnIndexOrThrow(_stmt, "raw_text")
        val _columnIndexOfMediaPath: Int = getColumnIndexOrThrow(_stmt, "media_path")
        val _columnIndexOfMediaSha256: Int = getColumnIndexOrThrow(_stmt, "media_sha256")
        val _columnIndexOfMediaMetaJson: Int = getColumnIndexOrThrow(_stmt, "media_meta_json")
        val _columnIndexOfMediaStatus: Int = getColumnIndexOrThrow(_stmt, "media_status")
        val _columnIndexOfExtractStatus: Int = getColumnIndexOrThrow(_stmt, "extract_status")
        val _columnIndexOfExtractedText: Int = getColumnIndexOrThrow(_stmt, "extracted_text")
        val _columnIndexOfStage: Int = getColumnIndexOrThrow(_stmt, "stage")
        val _columnIndexOfAttempts: Int = getColumnIndexOrThrow(_stmt, "attempts")
        val _columnIndexOfNextAttemptAt: Int = getColumnIndexOrThrow(_stmt, "next_attempt_at")
        val _columnIndexOfLastErrorClass: Int = getColumnIndexOrThrow(_stmt, "last_error_class")
        val _columnIndexOfSourceTime: Int = getColumnIndexOrThrow(_stmt, "source_time")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "created_at")
        val _result: InboxItemEntity?
        if (_stmt.step()) {
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpSource: String
          _tmpSource = _stmt.getText(_columnIndexOfSource)
          val _tmpExternalId: String
          _tmpExternalId = _stmt.getText(_columnIndexOfExternalId)
          val _tmpSessionId: String
          _tmpSessionId = _stmt.getText(_columnIndexOfSessionId)
          val _tmpClientId: Long?
          if (_stmt.isNull(_columnIndexOfClientId)) {
            _tmpClientId = null
          } else {
            _tmpClientId = _stmt.getLong(_columnIndexOfClientId)
          }
          val _tmpAttribution: String
          _tmpAttribution = _stmt.getText(_columnIndexOfAttribution)
          val _tmpSuggestedClientId: Long?
          if (_stmt.isNull(_columnIndexOfSuggestedClientId)) {
            _tmpSuggestedClientId = null
          } else {
            _tmpSuggestedClientId = _stmt.getLong(_columnIndexOfSuggestedClientId)
          }
          val _tmpMsgType: String
          _tmpMsgType = _stmt.getText(_columnIndexOfMsgType)
          val _tmpRawText: String?
          if (_stmt.isNull(_columnIndexOfRawText)) {
            _tmpRawText = null
          } else {
            _tmpRawText = _stmt.getText(_columnIndexOfRawText)
          }
          val _tmpMediaPath: String?
          if (_stmt.isNull(_columnIndexOfMediaPath)) {
            _tmpMediaPath = null
          } else {
            _tmpMediaPath = _stmt.getText(_columnIndexOfMediaPath)
          }
          val _tmpMediaSha256: String?
          if (_stmt.isNull(_columnIndexOfMediaSha256)) {
            _tmpMediaSha256 = null
          } else {
            _tmpMediaSha256 = _stmt.getText(_columnIndexOfMediaSha256)
          }
          val _tmpMediaMetaJson: String?
          if (_stmt.isNull(_columnIndexOfMediaMetaJson)) {
            _tmpMediaMetaJson = null
          } else {
            _tmpMediaMetaJson = _stmt.getText(_columnIndexOfMediaMetaJson)
          }
          val _tmpMediaStatus: String
          _tmpMediaStatus = _stmt.getText(_columnIndexOfMediaStatus)
          val _tmpExtractStatus: String
          _tmpExtractStatus = _stmt.getText(_columnIndexOfExtractStatus)
          val _tmpExtractedText: String?
          if (_stmt.isNull(_columnIndexOfExtractedText)) {
            _tmpExtractedText = null
          } else {
            _tmpExtractedText = _stmt.getText(_columnIndexOfExtractedText)
          }
          val _tmpStage: String
          _tmpStage = _stmt.getText(_columnIndexOfStage)
          val _tmpAttempts: Int
          // The 64-bit stored value is narrowed with toInt(), so a value outside the Int range
          // would wrap around.
          _tmpAttempts = _stmt.getLong(_columnIndexOfAttempts).toInt()
          val _tmpNextAttemptAt: Long
          _tmpNextAttemptAt = _stmt.getLong(_columnIndexOfNextAttemptAt)
          val _tmpLastErrorClass: String?
          if (_stmt.isNull(_columnIndexOfLastErrorClass)) {
            _tmpLastErrorClass = null
          } else {
            _tmpLastErrorClass = _stmt.getText(_columnIndexOfLastErrorClass)
          }
          val _tmpSourceTime: Long
          _tmpSourceTime = _stmt.getLong(_columnIndexOfSourceTime)
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          // The constructor arguments are positional and must follow the InboxItemEntity parameter
          // order. Two String or Long values swapped here would still compile and would quietly
          // mix up fields.
          _result = InboxItemEntity(_tmpId,_tmpSource,_tmpExternalId,_tmpSessionId,_tmpClientId,_tmpAttribution,_tmpSuggestedClientId,_tmpMsgType,_tmpRawText,_tmpMediaPath,_tmpMediaSha256,_tmpMediaMetaJson,_tmpMediaStatus,_tmpExtractStatus,_tmpExtractedText,_tmpStage,_tmpAttempts,_tmpNextAttemptAt,_tmpLastErrorClass,_tmpSourceTime,_tmpCreatedAt)
        } else {
          _result = null
        }
        _result
      } finally {
        // The statement is closed in finally, so it is released even when a column lookup or a
        // read throws partway through the mapping.
        _stmt.close()
      }
    }
  }

  /**
   * Returns a row whose source and external_id both equal the arguments, or null when no row
   * matches. The query has no ORDER BY, so if several rows matched, SQLite decides which one comes
   * back.
   */
  public override suspend fun getBySourceAndExternalId(source: String, externalId: String): InboxItemEntity? {
    val _sql: String = "SELECT * FROM inbox_items WHERE source = ? AND external_id = ? LIMIT 1"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // source goes to placeholder 1 and externalId to placeholder 2, matching their order in
        // the WHERE clause. Swapping the two arguments at a call site just finds nothing; it
        // raises no error.
        _stmt.bindText(_argIndex, source)
        _argIndex = 2
        _stmt.bindText(_argIndex, externalId)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfSource: Int = getColumnIndexOrThrow(_stmt, "source")
        val _columnIndexOfExternalId: Int = getColumnIndexOrThrow(_stmt, "external_id")
        val _columnIndexOfSessionId: Int = getColumnIndexOrThrow(_stmt, "session_id")
        val _columnIndexOfClientId: Int = getColumnIndexOrThrow(_stmt, "client_id")
        val _columnIndexOfAttribution: Int = getColumnIndexOrThrow(_stmt, "attribution")
        val _columnIndexOfSuggestedClientId: Int = getColumnIndexOrThrow(_stmt, "suggested_client_id")
        val _columnIndexOfMsgType: Int = getColumnIndexOrThrow(_stmt, "msg_type")
        val _columnIndexOfRawText: Int = getColumnIndexOrThrow(_stmt, "raw_text")
        val _columnIndexOfMediaPath: Int = getColumnIndexOrThrow(_stmt, "media_path")
        val _columnIndexOfMediaSha256: Int = getColumnIndexOrThrow(_stmt, "media_sha256")
        val _columnIndexOfMediaMetaJson: Int = getColumnIndexOrThrow(_stmt, "media_meta_json")
        val _columnIndexOfMediaStatus: Int = getColumnIndexOrThrow(_stmt, "media_status")
        val _columnIndexOfExtractStatus: Int = getColumnIndexOrThrow(_stmt, "extract_status")
        val _columnIndexOfExtractedText: Int = getColumnIndexOrThrow(_stmt, "extracted_text")
        val _columnIndexOfStage: Int = getColumnIndexOrThrow(_stmt, "stage")
        val _columnIndexOfAttempts: Int = getColumnIndexOrThrow(_stmt, "attempts")
        val _columnIndexOfNextAttemptAt: Int = getColumnIndexOrThrow(_stmt, "next_attempt_at")
        val _columnIndexOfLastErrorClass: Int = getColumnIndexOrThrow(_stmt, "last_error_class")
        val _columnIndexOfSourceTime: Int = getColumnIndexOrThrow(_stmt, "source_time")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "created_at")
        val _result: InboxItemEntity?
        if (_stmt.step()) {
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpSource: String
          _tmpSource = _stmt.getText(_columnIndexOfSource)
          val _tmpExternalId: String
          _tmpExternalId = _stmt.getText(_columnIndexOfExternalId)
          val _tmpSessionId: String
          _tmpSessionId = _stmt.getText(_columnIndexOfSessionId)
          val _tmpClientId: Long?
          if (_stmt.isNull(_columnIndexOfClientId)) {
            _tmpClientId = null
          } else {
            _tmpClientId = _stmt.getLong(_columnIndexOfClientId)
          }
          val _tmpAttribution: String
          _tmpAttribution = _stmt.getText(_columnIndexOfAttribution)
          val _tmpSuggestedClientId: Long?
          if (_stmt.isNull(_columnIndexOfSuggestedClientId)) {
            _tmpSuggestedClientId = null
          } else {
            _tmpSuggestedClientId = _stmt.getLong(_columnIndexOfSuggestedClientId)
          }
          val _tmpMsgType: String
          _tmpMsgType = _stmt.getText(_columnIndexOfMsgType)
          val _tmpRawText: String?
          if (_stmt.isNull(_columnIndexOfRawText)) {
            _tmpRawText = null
          } else {
            _tmpRawText = _stmt.getText(_columnIndexOfRawText)
          }
          val _tmpMediaPath: String?
          if (_stmt.isNull(_columnIndexOfMediaPath)) {
            _tmpMediaPath = null
          } else {
            _tmpMediaPath = _stmt.getText(_columnIndexOfMediaPath)
          }
          val _tmpMediaSha256: String?
          if (_stmt.isNull(_columnIndexOfMediaSha256)) {
            _tmpMediaSha256 = null
          } else {
            _tmpMediaSha256 = _stmt.getText(_columnIndexOfMediaSha256)
          }
          val _tmpMediaMetaJson: String?
          if (_stmt.isNull(_columnIndexOfMediaMetaJson)) {
            _tmpMediaMetaJson = null
          } else {
            _tmpMediaMetaJson = _stmt.getText(_columnIndexOfMediaMetaJson)
          }
          val _tmpMediaStatus: String
          _tmpMediaStatus = _stmt.getText(_columnIndexOfMediaStatus)
          val _tmpExtractStatus: String
          _tmpExtractStatus = _stmt.getText(_columnIndexOfExtractStatus)
          val _tmpExtractedText: String?
          if (_stmt.isNull(_columnIndexOfExtractedText)) {
            _tmpExtractedText = null
          } else {
            _tmpExtractedText = _stmt.getText(_columnIndexOfExtractedText)
          }
          val _tmpStage: String
          _tmpStage = _stmt.getText(_columnIndexOfStage)
          val _tmpAttempts: Int
          _tmpAttempts = _stmt.getLong(_columnIndexOfAttempts).toInt()
          val _tmpNextAttemptAt: Long
          _tmpNextAttemptAt = _stmt.getLong(_columnIndexOfNextAttemptAt)
          val _tmpLastErrorClass: String?
          if (_stmt.isNull(_columnIndexOfLastErrorClass)) {
            _tmpLastErrorClass = null
          } else {
            _tmpLastErrorClass = _stmt.getText(_columnIndexOfLastErrorClass)
          }
          val _tmpSourceTime: Long
          _tmpSourceTime = _stmt.getLong(_columnIndexOfSourceTime)
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          _result = InboxItemEntity(_tmpId,_tmpSource,_tmpExternalId,_tmpSessionId,_tmpClientId,_tmpAttribution,_tmpSuggestedClientId,_tmpMsgType,_tmpRawText,_tmpMediaPath,_tmpMediaSha256,_tmpMediaMetaJson,_tmpMediaStatus,_tmpExtractStatus,_tmpExtractedText,_tmpStage,_tmpAttempts,_tmpNextAttemptAt,_tmpLastErrorClass,_tmpSourceTime,_tmpCreatedAt)
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Emits the rows that still wait for a client: every unassigned row in needs_client, plus
   * unassigned wechat_ilink rows that are still in received. For example, an unassigned received
   * row from wechat_ilink is listed, while the same row from another source only appears after
   * markSessionNeedsClient moves it to needs_client.
   */
  public override fun observeNeedsClient(): Flow<List<InboxItemEntity>> {
    // Rows are sorted newest source_time first, and id DESC breaks ties, so two messages with the
    // same time keep the same order in every emission.
    val _sql: String = "SELECT * FROM inbox_items WHERE client_id IS NULL AND (stage = 'needs_client' OR (source = 'wechat_ilink' AND stage = 'received')) ORDER BY source_time DESC, id DESC"
    // createFlow watches the inbox_items table: the block runs once when the Flow is collected and
    // again after each write to that table. Any insert or update through this DAO therefore
    // produces a fresh list, even when the write does not change this result.
    return createFlow(__db, false, arrayOf("inbox_items")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfSource: Int = getColumnIndexOrThrow(_stmt, "source")
        val _columnIndexOfExternalId: Int = getColumnIndexOrThrow(_stmt, "external_id")
        val _columnIndexOfSessionId: Int = getColumnIndexOrThrow(_stmt, "session_id")
        val _columnIndexOfClientId: Int = getColumnIndexOrThrow(_stmt, "client_id")
        val _columnIndexOfAttribution: Int = getColumnIndexOrThrow(_stmt, "attribution")
        val _columnIndexOfSuggestedClientId: Int = getColumnIndexOrThrow(_stmt, "suggested_client_id")
        val _columnIndexOfMsgType: Int = getColumnIndexOrThrow(_stmt, "msg_type")
        val _columnIndexOfRawText: Int = getColumnIndexOrThrow(_stmt, "raw_text")
        val _columnIndexOfMediaPath: Int = getColumnIndexOrThrow(_stmt, "media_path")
        val _columnIndexOfMediaSha256: Int = getColumnIndexOrThrow(_stmt, "media_sha256")
        val _columnIndexOfMediaMetaJson: Int = getColumnIndexOrThrow(_stmt, "media_meta_json")
        val _columnIndexOfMediaStatus: Int = getColumnIndexOrThrow(_stmt, "media_status")
        val _columnIndexOfExtractStatus: Int = getColumnIndexOrThrow(_stmt, "extract_status")
        val _columnIndexOfExtractedText: Int = getColumnIndexOrThrow(_stmt, "extracted_text")
        val _columnIndexOfStage: Int = getColumnIndexOrThrow(_stmt, "stage")
        val _columnIndexOfAttempts: Int = getColumnIndexOrThrow(_stmt, "attempts")
        val _columnIndexOfNextAttemptAt: Int = getColumnIndexOrThrow(_stmt, "next_attempt_at")
        val _columnIndexOfLastErrorClass: Int = getColumnIndexOrThrow(_stmt, "last_error_class")
        val _columnIndexOfSourceTime: Int = getColumnIndexOrThrow(_stmt, "source_time")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "created_at")
        // The list starts empty, so when no rows match, an empty list is emitted rather than null.
        val _result: MutableList<InboxItemEntity> = mutableListOf()
        // Each step() moves to the next row, and the loop ends when SQLite reports that no rows
        // are left.
        while (_stmt.step()) {
          val _item: InboxItemEntity
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpSource: String
          _tmpSource = _stmt.getText(_columnIndexOfSource)
          val _tmpExternalId: String
          _tmpExternalId = _stmt.getText(_columnIndexOfExternalId)
          val _tmpSessionId: String
          _tmpSessionId = _stmt.getText(_columnIndexOfSessionId)
          val _tmpClientId: Long?
          if (_stmt.isNull(_columnIndexOfClientId)) {
            _tmpClientId = null
          } else {
            _tmpClientId = _stmt.getLong(_columnIndexOfClientId)
          }
          val _tmpAttribution: String
          _tmpAttribution = _stmt.getText(_columnIndexOfAttribution)
          val _tmpSuggestedClientId: Long?
          if (_stmt.isNull(_columnIndexOfSuggestedClientId)) {
            _tmpSuggestedClientId = null
          } else {
            _tmpSuggestedClientId = _stmt.getLong(_columnIndexOfSuggestedClientId)
          }
          val _tmpMsgType: String
          _tmpMsgType = _stmt.getText(_columnIndexOfMsgType)
          val _tmpRawText: String?
          if (_stmt.isNull(_columnIndexOfRawText)) {
            _tmpRawText = null
          } else {
            _tmpRawText = _stmt.getText(_columnIndexOfRawText)
          }
          val _tmpMediaPath: String?
          if (_stmt.isNull(_columnIndexOfMediaPath)) {
            _tmpMediaPath = null
          } else {
            _tmpMediaPath = _stmt.getText(_columnIndexOfMediaPath)
          }
          val _tmpMediaSha256: String?
          if (_stmt.isNull(_columnIndexOfMediaSha256)) {
            _tmpMediaSha256 = null
          } else {
            _tmpMediaSha256 = _stmt.getText(_columnIndexOfMediaSha256)
          }
          val _tmpMediaMetaJson: String?
          if (_stmt.isNull(_columnIndexOfMediaMetaJson)) {
            _tmpMediaMetaJson = null
          } else {
            _tmpMediaMetaJson = _stmt.getText(_columnIndexOfMediaMetaJson)
          }
          val _tmpMediaStatus: String
          _tmpMediaStatus = _stmt.getText(_columnIndexOfMediaStatus)
          val _tmpExtractStatus: String
          _tmpExtractStatus = _stmt.getText(_columnIndexOfExtractStatus)
          val _tmpExtractedText: String?
          if (_stmt.isNull(_columnIndexOfExtractedText)) {
            _tmpExtractedText = null
          } else {
            _tmpExtractedText = _stmt.getText(_columnIndexOfExtractedText)
          }
          val _tmpStage: String
          _tmpStage = _stmt.getText(_columnIndexOfStage)
          val _tmpAttempts: Int
          _tmpAttempts = _stmt.getLong(_columnIndexOfAttempts).toInt()
          val _tmpNextAttemptAt: Long
          _tmpNextAttemptAt = _stmt.getLong(_columnIndexOfNextAttemptAt)
          val _tmpLastErrorClass: String?
          if (_stmt.isNull(_columnIndexOfLastErrorClass)) {
            _tmpLastErrorClass = null
          } else {
            _tmpLastErrorClass = _stmt.getText(_columnIndexOfLastErrorClass)
          }
          val _tmpSourceTime: Long
          _tmpSourceTime = _stmt.getLong(_columnIndexOfSourceTime)
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          _item = InboxItemEntity(_tmpId,_tmpSource,_tmpExternalId,_tmpSessionId,_tmpClientId,_tmpAttribution,_tmpSuggestedClientId,_tmpMsgType,_tmpRawText,_tmpMediaPath,_tmpMediaSha256,_tmpMediaMetaJson,_tmpMediaStatus,_tmpExtractStatus,_tmpExtractedText,_tmpStage,_tmpAttempts,_tmpNextAttemptAt,_tmpLastErrorClass,_tmpSourceTime,_tmpCreatedAt)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Emits every row whose stage equals the given text, oldest id first, and emits again after any
   * change to inbox_items. Moving a row into or out of that stage makes it appear in or vanish
   * from the next emission.
   */
  public override fun observeByStage(stage: String): Flow<List<InboxItemEntity>> {
    // Ordering by id ASC lists rows in insertion order whenever ids come from SQLite's automatic
    // assignment, that is, when rows were inserted with id 0.
    val _sql: String = "SELECT * FROM inbox_items WHERE stage = ? ORDER BY id ASC"
    return createFlow(__db, false, arrayOf("inbox_items")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, stage)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfSource: Int = getColumnIndexOrThrow(_stmt, "source")
        val _columnIndexOfExternalId: Int = getColumnIndexOrThrow(_stmt, "external_id")
        val _columnIndexOfSessionId: Int = getColumnIndexOrThrow(_stmt, "session_id")
        val _columnIndexOfClientId: Int = getColumnIndexOrThrow(_stmt, "client_id")
        val _columnIndexOfAttribution: Int = getColumnIndexOrThrow(_stmt, "attribution")
        val _columnIndexOfSuggestedClientId: Int = getColumnIndexOrThrow(_stmt, "suggested_client_id")
        val _columnIndexOfMsgType: Int = getColumnIndexOrThrow(_stmt, "msg_type")
        val _columnIndexOfRawText: Int = getColumnIndexOrThrow(_stmt, "raw_text")
        val _columnIndexOfMediaPath: Int = getColumnIndexOrThrow(_stmt, "media_path")
        val _columnIndexOfMediaSha256: Int = getColumnIndexOrThrow(_stmt, "media_sha256")
        val _columnIndexOfMediaMetaJson: Int = getColumnIndexOrThrow(_stmt, "media_meta_json")
        val _columnIndexOfMediaStatus: Int = getColumnIndexOrThrow(_stmt, "media_status")
        val _columnIndexOfExtractStatus: Int = getColumnIndexOrThrow(_stmt, "extract_status")
        val _columnIndexOfExtractedText: Int = getColumnIndexOrThrow(_stmt, "extracted_text")
        val _columnIndexOfStage: Int = getColumnIndexOrThrow(_stmt, "stage")
        val _columnIndexOfAttempts: Int = getColumnIndexOrThrow(_stmt, "attempts")
        val _columnIndexOfNextAttemptAt: Int = getColumnIndexOrThrow(_stmt, "next_attempt_at")
        val _columnIndexOfLastErrorClass: Int = getColumnIndexOrThrow(_stmt, "last_error_class")
        val _columnIndexOfSourceTime: Int = getColumnIndexOrThrow(_stmt, "source_time")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "created_at")
        val _result: MutableList<InboxItemEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: InboxItemEntity
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpSource: String
          _tmpSource = _stmt.getText(_columnIndexOfSource)
          val _tmpExternalId: String
          _tmpExternalId = _stmt.getText(_columnIndexOfExternalId)
          val _tmpSessionId: String
          _tmpSessionId = _stmt.getText(_columnIndexOfSessionId)
          val _tmpClientId: Long?
          if (_stmt.isNull(_columnIndexOfClientId)) {
            _tmpClientId = null
          } else {
            _tmpClientId = _stmt.getLong(_columnIndexOfClientId)
          }
          val _tmpAttribution: String
          _tmpAttribution = _stmt.getText(_columnIndexOfAttribution)
          val _tmpSuggestedClientId: Long?
          if (_stmt.isNull(_columnIndexOfSuggestedClientId)) {
            _tmpSuggestedClientId = null
          } else {
            _tmpSuggestedClientId = _stmt.getLong(_columnIndexOfSuggestedClientId)
          }
          val _tmpMsgType: String
          _tmpMsgType = _stmt.getText(_columnIndexOfMsgType)
          val _tmpRawText: String?
          if (_stmt.isNull(_columnIndexOfRawText)) {
            _tmpRawText = null
          } else {
            _tmpRawText = _stmt.getText(_columnIndexOfRawText)
          }
          val _tmpMediaPath: String?
          if (_stmt.isNull(_columnIndexOfMediaPath)) {
            _tmpMediaPath = null
          } else {
            _tmpMediaPath = _stmt.getText(_columnIndexOfMediaPath)
          }
          val _tmpMediaSha256: String?
          if (_stmt.isNull(_columnIndexOfMediaSha256)) {
            _tmpMediaSha256 = null
          } else {
            _tmpMediaSha256 = _stmt.getText(_columnIndexOfMediaSha256)
          }
          val _tmpMediaMetaJson: String?
          if (_stmt.isNull(_columnIndexOfMediaMetaJson)) {
            _tmpMediaMetaJson = null
          } else {
            _tmpMediaMetaJson = _stmt.getText(_columnIndexOfMediaMetaJson)
          }
          val _tmpMediaStatus: String
          _tmpMediaStatus = _stmt.getText(_columnIndexOfMediaStatus)
          val _tmpExtractStatus: String
          _tmpExtractStatus = _stmt.getText(_columnIndexOfExtractStatus)
          val _tmpExtractedText: String?
          if (_stmt.isNull(_columnIndexOfExtractedText)) {
            _tmpExtractedText = null
          } else {
            _tmpExtractedText = _stmt.getText(_columnIndexOfExtractedText)
          }
          val _tmpStage: String
          _tmpStage = _stmt.getText(_columnIndexOfStage)
          val _tmpAttempts: Int
          _tmpAttempts = _stmt.getLong(_columnIndexOfAttempts).toInt()
          val _tmpNextAttemptAt: Long
          _tmpNextAttemptAt = _stmt.getLong(_columnIndexOfNextAttemptAt)
          val _tmpLastErrorClass: String?
          if (_stmt.isNull(_columnIndexOfLastErrorClass)) {
            _tmpLastErrorClass = null
          } else {
            _tmpLastErrorClass = _stmt.getText(_columnIndexOfLastErrorClass)
          }
          val _tmpSourceTime: Long
          _tmpSourceTime = _stmt.getLong(_columnIndexOfSourceTime)
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          _item = InboxItemEntity(_tmpId,_tmpSource,_tmpExternalId,_tmpSessionId,_tmpClientId,_tmpAttribution,_tmpSuggestedClientId,_tmpMsgType,_tmpRawText,_tmpMediaPath,_tmpMediaSha256,_tmpMediaMetaJson,_tmpMediaStatus,_tmpExtractStatus,_tmpExtractedText,_tmpStage,_tmpAttempts,_tmpNextAttemptAt,_tmpLastErrorClass,_tmpSourceTime,_tmpCreatedAt)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Emits the whole table, newest id first, with no limit, so each write to inbox_items causes
   * every row to be read and mapped again.
   */
  public override fun observeAll(): Flow<List<InboxItemEntity>> {
    val _sql: String = "SELECT * FROM inbox_items ORDER BY id DESC"
    // The first argument, false, means the query does not run inside a transaction. Only the table
    // name given here triggers a new emission.
    return createFlow(__db, false, arrayOf("inbox_items")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfSource: Int = getColumnIndexOrThrow(_stmt, "source")
        val _columnIndexOfExternalId: Int = getColumnIndexOrThrow(_stmt, "external_id")
        val _columnIndexOfSessionId: Int = getColumnIndexOrThrow(_stmt, "session_id")
        val _columnIndexOfClientId: Int = getColumnIndexOrThrow(_stmt, "client_id")
        val _columnIndexOfAttribution: Int = getColumnIndexOrThrow(_stmt, "attribution")
        val _columnIndexOfSuggestedClientId: Int = getColumnIndexOrThrow(_stmt, "suggested_client_id")
        val _columnIndexOfMsgType: Int = getColumnIndexOrThrow(_stmt, "msg_type")
        val _columnIndexOfRawText: Int = getColumnIndexOrThrow(_stmt, "raw_text")
        val _columnIndexOfMediaPath: Int = getColumnIndexOrThrow(_stmt, "media_path")
        val _columnIndexOfMediaSha256: Int = getColumnIndexOrThrow(_stmt, "media_sha256")
        val _columnIndexOfMediaMetaJson: Int = getColumnIndexOrThrow(_stmt, "media_meta_json")
        val _columnIndexOfMediaStatus: Int = getColumnIndexOrThrow(_stmt, "media_status")
        val _columnIndexOfExtractStatus: Int = getColumnIndexOrThrow(_stmt, "extract_status")
        val _columnIndexOfExtractedText: Int = getColumnIndexOrThrow(_stmt, "extracted_text")
        val _columnIndexOfStage: Int = getColumnIndexOrThrow(_stmt, "stage")
        val _columnIndexOfAttempts: Int = getColumnIndexOrThrow(_stmt, "attempts")
        val _columnIndexOfNextAttemptAt: Int = getColumnIndexOrThrow(_stmt, "next_attempt_at")
        val _columnIndexOfLastErrorClass: Int = getColumnIndexOrThrow(_stmt, "last_error_class")
        val _columnIndexOfSourceTime: Int = getColumnIndexOrThrow(_stmt, "source_time")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "created_at")
        val _result: MutableList<InboxItemEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: InboxItemEntity
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpSource: String
          _tmpSource = _stmt.getText(_columnIndexOfSource)
          val _tmpExternalId: String
          _tmpExternalId = _stmt.getText(_columnIndexOfExternalId)
          val _tmpSessionId: String
          _tmpSessionId = _stmt.getText(_columnIndexOfSessionId)
          val _tmpClientId: Long?
          if (_stmt.isNull(_columnIndexOfClientId)) {
            _tmpClientId = null
          } else {
            _tmpClientId = _stmt.getLong(_columnIndexOfClientId)
          }
          val _tmpAttribution: String
          _tmpAttribution = _stmt.getText(_columnIndexOfAttribution)
          val _tmpSuggestedClientId: Long?
          if (_stmt.isNull(_columnIndexOfSuggestedClientId)) {
            _tmpSuggestedClientId = null
          } else {
            _tmpSuggestedClientId = _stmt.getLong(_columnIndexOfSuggestedClientId)
          }
          val _tmpMsgType: String
          _tmpMsgType = _stmt.getText(_columnIndexOfMsgType)
          val _tmpRawText: String?
          if (_stmt.isNull(_columnIndexOfRawText)) {
            _tmpRawText = null
          } else {
            _tmpRawText = _stmt.getText(_columnIndexOfRawText)
          }
          val _tmpMediaPath: String?
          if (_stmt.isNull(_columnIndexOfMediaPath)) {
            _tmpMediaPath = null
          } else {
            _tmpMediaPath = _stmt.getText(_columnIndexOfMediaPath)
          }
          val _tmpMediaSha256: String?
          if (_stmt.isNull(_columnIndexOfMediaSha256)) {
            _tmpMediaSha256 = null
          } else {
            _tmpMediaSha256 = _stmt.getText(_columnIndexOfMediaSha256)
          }
          val _tmpMediaMetaJson: String?
          if (_stmt.isNull(_columnIndexOfMediaMetaJson)) {
            _tmpMediaMetaJson = null
          } else {
            _tmpMediaMetaJson = _stmt.getText(_columnIndexOfMediaMetaJson)
          }
          val _tmpMediaStatus: String
          _tmpMediaStatus = _stmt.getText(_columnIndexOfMediaStatus)
          val _tmpExtractStatus: String
          _tmpExtractStatus = _stmt.getText(_columnIndexOfExtractStatus)
          val _tmpExtractedText: String?
          if (_stmt.isNull(_columnIndexOfExtractedText)) {
            _tmpExtractedText = null
          } else {
            _tmpExtractedText = _stmt.getText(_columnIndexOfExtractedText)
          }
          val _tmpStage: String
          _tmpStage = _stmt.getText(_columnIndexOfStage)
          val _tmpAttempts: Int
          _tmpAttempts = _stmt.getLong(_columnIndexOfAttempts).toInt()
          val _tmpNextAttemptAt: Long
          _tmpNextAttemptAt = _stmt.getLong(_columnIndexOfNextAttemptAt)
          val _tmpLastErrorClass: String?
          if (_stmt.isNull(_columnIndexOfLastErrorClass)) {
            _tmpLastErrorClass = null
          } else {
            _tmpLastErrorClass = _stmt.getText(_columnIndexOfLastErrorClass)
          }
          val _tmpSourceTime: Long
          _tmpSourceTime = _stmt.getLong(_columnIndexOfSourceTime)
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          _item = InboxItemEntity(_tmpId,_tmpSource,_tmpExternalId,_tmpSessionId,_tmpClientId,_tmpAttribution,_tmpSuggestedClientId,_tmpMsgType,_tmpRawText,_tmpMediaPath,_tmpMediaSha256,_tmpMediaMetaJson,_tmpMediaStatus,_tmpExtractStatus,_tmpExtractedText,_tmpStage,_tmpAttempts,_tmpNextAttemptAt,_tmpLastErrorClass,_tmpSourceTime,_tmpCreatedAt)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Emits how many rows are in one stage. COUNT(*) returns a single row even when nothing matches,
   * so a stage with no rows emits 0.
   */
  public override fun countByStage(stage: String): Flow<Int> {
    val _sql: String = "SELECT COUNT(*) FROM inbox_items WHERE stage = ?"
    return createFlow(__db, false, arrayOf("inbox_items")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, stage)
        val _result: Int
        if (_stmt.step()) {
          val _tmp: Int
          // Column 0 is the only result column, and the 64-bit count is narrowed to Int.
          _tmp = _stmt.getLong(0).toInt()
          _result = _tmp
        } else {
          _result = 0
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns up to limit rows that are in received or extracted and whose next_attempt_at is at or
   * before nowMillis, oldest id first. For example, with nowMillis 1000 a row with next_attempt_at
   * 900 is returned, and one with 1500 is not until nowMillis reaches 1500. Unlike
   * listRunnableAttributedExtraction, it does not look at client_id or media_status.
   */
  public override suspend fun listRunnableStage2(nowMillis: Long, limit: Int): List<InboxItemEntity> {
    // The stage names in this SQL are literals, so they must match exactly the strings that the
    // update methods write into stage.
    val _sql: String = """
        SELECT * FROM inbox_items
        WHERE stage IN ('received', 'extracted')
          AND next_attempt_at <= ?
        ORDER BY id ASC
        LIMIT ?
        """
    // Reading rows does not claim them: a row keeps its stage, and so comes back from later calls,
    // until something like updateStage2Progress changes its stage or pushes next_attempt_at past
    // nowMillis.
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, nowMillis)
        _argIndex = 2
        // limit is bound as a Long into LIMIT. A limit of 0 returns no rows, and SQLite treats a
        // negative limit as no limit at all.
        _stmt.bindLong(_argIndex, limit.toLong())
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfSource: Int = getColumnIndexOrThrow(_stmt, "source")
        val _columnIndexOfExternalId: Int = getColumnIndexOrThrow(_stmt, "external_id")
        val _columnIndexOfSessionId: Int = getColumnIndexOrThrow(_stmt, "session_id")
        val _columnIndexOfClientId: Int = getColumnIndexOrThrow(_stmt, "client_id")
        val _columnIndexOfAttribution: Int = getColumnIndexOrThrow(_stmt, "attribution")
        val _columnIndexOfSuggestedClientId: Int = getColumnIndexOrThrow(_stmt, "suggested_client_id")
        val _columnIndexOfMsgType: Int = getColumnIndexOrThrow(_stmt, "msg_type")
        val _columnIndexOfRawText: Int = getColumnIndexOrThrow(_stmt, "raw_text")
        val _columnIndexOfMediaPath: Int = getColumnIndexOrThrow(_stmt, "media_path")
        val _columnIndexOfMediaSha256: Int = getColumnIndexOrThrow(_stmt, "media_sha256")
        val _columnIndexOfMediaMetaJson: Int = getColumnIndexOrThrow(_stmt, "media_meta_json")
        val _columnIndexOfMediaStatus: Int = getColumnIndexOrThrow(_stmt, "media_status")
        val _columnIndexOfExtractStatus: Int = getColumnIndexOrThrow(_stmt, "extract_status")
        val _columnIndexOfExtractedText: Int = getColumnIndexOrThrow(_stmt, "extracted_text")
        val _columnIndexOfStage: Int = getColumnIndexOrThrow(_stmt, "stage")
        val _columnIndexOfAttempts: Int = getColumnIndexOrThrow(_stmt, "attempts")
        val _columnIndexOfNextAttemptAt: Int = getColumnIndexOrThrow(_stmt, "next_attempt_at")
        val _columnIndexOfLastErrorClass: Int = getColumnIndexOrThrow(_stmt, "last_error_class")
        val _columnIndexOfSourceTime: Int = getColumnIndexOrThrow(_stmt, "source_time")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "created_at")
        val _result: MutableList<InboxItemEntity> = mutableListOf()
        // Rows arrive in the ORDER BY order, so the list keeps the oldest-id-first order that
        // callers rely on.
        while (_stmt.step()) {
          val _item: InboxItemEntity
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpSource: String
          _tmpSource = _stmt.getText(_columnIndexOfSource)
          val _tmpExternalId: String
          _tmpExternalId = _stmt.getText(_columnIndexOfExternalId)
          val _tmpSessionId: String
          _tmpSessionId = _stmt.getText(_columnIndexOfSessionId)
          val _tmpClientId: Long?
          if (_stmt.isNull(_columnIndexOfClientId)) {
            _tmpClientId = null
          } else {
            _tmpClientId = _stmt.getLong(_columnIndexOfClientId)
          }
          val _tmpAttribution: String
          _tmpAttribution = _stmt.getText(_columnIndexOfAttribution)
          val _tmpSuggestedClientId: Long?
          if (_stmt.isNull(_columnIndexOfSuggestedClientId)) {
            _tmpSuggestedClientId = null
          } else {
            _tmpSuggestedClientId = _stmt.getLong(_columnIndexOfSuggestedClientId)
          }
          val _tmpMsgType: String
          _tmpMsgType = _stmt.getText(_columnIndexOfMsgType)
          val _tmpRawText: String?
          if (_stmt.isNull(_columnIndexOfRawText)) {
            _tmpRawText = null
          } else {
            _tmpRawText = _stmt.getText(_columnIndexOfRawText)
          }
          val _tmpMediaPath: String?
          if (_stmt.isNull(_columnIndexOfMediaPath)) {
            _tmpMediaPath = null
          } else {
            _tmpMediaPath = _stmt.getText(_columnIndexOfMediaPath)
          }
          val _tmpMediaSha256: String?
          if (_stmt.isNull(_columnIndexOfMediaSha256)) {
            _tmpMediaSha256 = null
          } else {
            _tmpMediaSha256 = _stmt.getText(_columnIndexOfMediaSha256)
          }
          val _tmpMediaMetaJson: String?
          if (_stmt.isNull(_columnIndexOfMediaMetaJson)) {
            _tmpMediaMetaJson = null
          } else {
            _tmpMediaMetaJson = _stmt.getText(_columnIndexOfMediaMetaJson)
          }
          val _tmpMediaStatus: String
          _tmpMediaStatus = _stmt.getText(_columnIndexOfMediaStatus)
          val _tmpExtractStatus: String
          _tmpExtractStatus = _stmt.getText(_columnIndexOfExtractStatus)
          val _tmpExtractedText: String?
          if (_stmt.isNull(_columnIndexOfExtractedText)) {
            _tmpExtractedText = null
          } else {
            _tmpExtractedText = _stmt.getText(_columnIndexOfExtractedText)
          }
          val _tmpStage: String
          _tmpStage = _stmt.getText(_columnIndexOfStage)
          val _tmpAttempts: Int
          _tmpAttempts = _stmt.getLong(_columnIndexOfAttempts).toInt()
          val _tmpNextAttemptAt: Long
          _tmpNextAttemptAt = _stmt.getLong(_columnIndexOfNextAttemptAt)
          val _tmpLastErrorClass: String?
          if (_stmt.isNull(_columnIndexOfLastErrorClass)) {
            _tmpLastErrorClass = null
          } else {
            _tmpLastErrorClass = _stmt.getText(_columnIndexOfLastErrorClass)
          }
          val _tmpSourceTime: Long
          _tmpSourceTime = _stmt.getLong(_columnIndexOfSourceTime)
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          _item = InboxItemEntity(_tmpId,_tmpSource,_tmpExternalId,_tmpSessionId,_tmpClientId,_tmpAttribution,_tmpSuggestedClientId,_tmpMsgType,_tmpRawText,_tmpMediaPath,_tmpMediaSha256,_tmpMediaMetaJson,_tmpMediaStatus,_tmpExtractStatus,_tmpExtractedText,_tmpStage,_tmpAttempts,_tmpNextAttemptAt,_tmpLastErrorClass,_tmpSourceTime,_tmpCreatedAt)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns every row of one session ordered by source_time and then by id, with no limit, so a
   * long session comes back in full.
   */
  public override suspend fun listBySession(sessionId: String): List<InboxItemEntity> {
    // When two rows share a source_time, id ASC puts the one inserted first ahead, as long as ids
    // come from automatic assignment.
    val _sql: String = "SELECT * FROM inbox_items WHERE session_id = ? ORDER BY source_time ASC, id ASC"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, sessionId)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfSource: Int = getColumnIndexOrThrow(_stmt, "source")
        val _columnIndexOfExternalId: Int = getColumnIndexOrThrow(_stmt, "external_id")
        val _columnIndexOfSessionId: Int = getColumnIndexOrThrow(_stmt, "session_id")
        val _columnIndexOfClientId: Int = getColumnIndexOrThrow(_stmt, "client_id")
        val _columnIndexOfAttribution: Int = getColumnIndexOrThrow(_stmt, "attribution")
        val _columnIndexOfSuggestedClientId: Int = getColumnIndexOrThrow(_stmt, "suggested_client_id")
        val _columnIndexOfMsgType: Int = getColumnIndexOrThrow(_stmt, "msg_type")
        val _columnIndexOfRawText: Int = getColumnIndexOrThrow(_stmt, "raw_text")
        val _columnIndexOfMediaPath: Int = getColumnIndexOrThrow(_stmt, "media_path")
        val _columnIndexOfMediaSha256: Int = getColumnIndexOrThrow(_stmt, "media_sha256")
        val _columnIndexOfMediaMetaJson: Int = getColumnIndexOrThrow(_stmt, "media_meta_json")
        val _columnIndexOfMediaStatus: Int = getColumnIndexOrThrow(_stmt, "media_status")
        val _columnIndexOfExtractStatus: Int = getColumnIndexOrThrow(_stmt, "extract_status")
        val _columnIndexOfExtractedText: Int = getColumnIndexOrThrow(_stmt, "extracted_text")
        val _columnIndexOfStage: Int = getColumnIndexOrThrow(_stmt, "stage")
        val _columnIndexOfAttempts: Int = getColumnIndexOrThrow(_stmt, "attempts")
        val _columnIndexOfNextAttemptAt: Int = getColumnIndexOrThrow(_stmt, "next_attempt_at")
        val _columnIndexOfLastErrorClass: Int = getColumnIndexOrThrow(_stmt, "last_error_class")
        val _columnIndexOfSourceTime: Int = getColumnIndexOrThrow(_stmt, "source_time")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "created_at")
        val _result: MutableList<InboxItemEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: InboxItemEntity
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpSource: String
          _tmpSource = _stmt.getText(_columnIndexOfSource)
          val _tmpExternalId: String
          _tmpExternalId = _stmt.getText(_columnIndexOfExternalId)
          val _tmpSessionId: String
          _tmpSessionId = _stmt.getText(_columnIndexOfSessionId)
          val _tmpClientId: Long?
          if (_stmt.isNull(_columnIndexOfClientId)) {
            _tmpClientId = null
          } else {
            _tmpClientId = _stmt.getLong(_columnIndexOfClientId)
          }
          val _tmpAttribution: String
          _tmpAttribution = _stmt.getText(_columnIndexOfAttribution)
          val _tmpSuggestedClientId: Long?
          if (_stmt.isNull(_columnIndexOfSuggestedClientId)) {
            _tmpSuggestedClientId = null
          } else {
            _tmpSuggestedClientId = _stmt.getLong(_columnIndexOfSuggestedClientId)
          }
          val _tmpMsgType: String
          _tmpMsgType = _stmt.getText(_columnIndexOfMsgType)
          val _tmpRawText: String?
          if (_stmt.isNull(_columnIndexOfRawText)) {
            _tmpRawText = null
          } else {
            _tmpRawText = _stmt.getText(_columnIndexOfRawText)
          }
          val _tmpMediaPath: String?
          if (_stmt.isNull(_columnIndexOfMediaPath)) {
            _tmpMediaPath = null
          } else {
            _tmpMediaPath = _stmt.getText(_columnIndexOfMediaPath)
          }
          val _tmpMediaSha256: String?
          if (_stmt.isNull(_columnIndexOfMediaSha256)) {
            _tmpMediaSha256 = null
          } else {
            _tmpMediaSha256 = _stmt.getText(_columnIndexOfMediaSha256)
          }
          val _tmpMediaMetaJson: String?
          if (_stmt.isNull(_columnIndexOfMediaMetaJson)) {
            _tmpMediaMetaJson = null
          } else {
            _tmpMediaMetaJson = _stmt.getText(_columnIndexOfMediaMetaJson)
          }
          val _tmpMediaStatus: String
          _tmpMediaStatus = _stmt.getText(_columnIndexOfMediaStatus)
          val _tmpExtractStatus: String
          _tmpExtractStatus = _stmt.getText(_columnIndexOfExtractStatus)
          val _tmpExtractedText: String?
          if (_stmt.isNull(_columnIndexOfExtractedText)) {
            _tmpExtractedText = null
          } else {
            _tmpExtractedText = _stmt.getText(_columnIndexOfExtractedText)
          }
          val _tmpStage: String
          _tmpStage = _stmt.getText(_columnIndexOfStage)
          val _tmpAttempts: Int
          _tmpAttempts = _stmt.getLong(_columnIndexOfAttempts).toInt()
          val _tmpNextAttemptAt: Long
          _tmpNextAttemptAt = _stmt.getLong(_columnIndexOfNextAttemptAt)
          val _tmpLastErrorClass: String?
          if (_stmt.isNull(_columnIndexOfLastErrorClass)) {
            _tmpLastErrorClass = null
          } else {
            _tmpLastErrorClass = _stmt.getText(_columnIndexOfLastErrorClass)
          }
          val _tmpSourceTime: Long
          _tmpSourceTime = _stmt.getLong(_columnIndexOfSourceTime)
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          _item = InboxItemEntity(_tmpId,_tmpSource,_tmpExternalId,_tmpSessionId,_tmpClientId,_tmpAttribution,_tmpSuggestedClientId,_tmpMsgType,_tmpRawText,_tmpMediaPath,_tmpMediaSha256,_tmpMediaMetaJson,_tmpMediaStatus,_tmpExtractStatus,_tmpExtractedText,_tmpStage,_tmpAttempts,_tmpNextAttemptAt,_tmpLastErrorClass,_tmpSourceTime,_tmpCreatedAt)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns only the ids of up to limit rows whose media_status is pending, lowest id first; whole
   * rows are never loaded here.
   */
  public override suspend fun listPendingMediaIds(limit: Int): List<Long> {
    val _sql: String = "SELECT id FROM inbox_items WHERE media_status = 'pending' ORDER BY id ASC LIMIT ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, limit.toLong())
        val _result: MutableList<Long> = mutableListOf()
        while (_stmt.step()) {
          val _item: Long
          // The query selects a single column, so index 0 holds the id.
          _item = _stmt.getLong(0)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Keyset paging over pending media: pass the last id of the previous page as afterId. For
   * example, with pending ids 4, 7, 9 and 12 and a limit of 2, afterId 0 gives 4 and 7, afterId 7
   * gives 9 and 12, and afterId 12 gives an empty list. Each page reflects media_status at the
   * moment of its own call.
   */
  public override suspend fun listPendingMediaIdsAfter(afterId: Long, limit: Int): List<Long> {
    val _sql: String = "SELECT id FROM inbox_items WHERE media_status = 'pending' AND id > ? ORDER BY id ASC LIMIT ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // afterId is an exclusive bound because the query uses id > ?, so the row with id afterId
        // never appears again on the next page.
        _stmt.bindLong(_argIndex, afterId)
        _argIndex = 2
        _stmt.bindLong(_argIndex, limit.toLong())
        val _result: MutableList<Long> = mutableListOf()
        while (_stmt.step()) {
          val _item: Long
          _item = _stmt.getLong(0)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns up to limit wechat_ilink rows whose media_meta_json text contains any of four key
   * names, oldest id first. The test is a substring match on the stored text, not a JSON parse, so
   * a name that appears inside a value also matches. After updateMediaMetaJson writes text without
   * those names, or null, the row drops out of later calls.
   */
  public override suspend fun listLegacyPlaintextMediaMeta(limit: Int): List<InboxItemEntity> {
    // SQLite's LIKE ignores case for ASCII letters by default, so a key name written in different
    // letter case also matches. The IS NOT NULL test keeps rows with no metadata out of the list.
    val _sql: String = """
        SELECT * FROM inbox_items
        WHERE source = 'wechat_ilink'
          AND media_meta_json IS NOT NULL
          AND (
            media_meta_json LIKE '%encryptQueryParam%'
            OR media_meta_json LIKE '%mediaAesKeyBase64%'
            OR media_meta_json LIKE '%itemAesKeyHex%'
            OR media_meta_json LIKE '%fullUrl%'
          )
        ORDER BY id ASC
        LIMIT ?
        """
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, limit.toLong())
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfSource: Int = getColumnIndexOrThrow(_stmt, "source")
        val _columnIndexOfExternalId: Int = getColumnIndexOrThrow(_stmt, "external_id")
        val _columnIndexOfSessionId: Int = getColumnIndexOrThrow(_stmt, "session_id")
        val _columnIndexOfClientId: Int = getColumnIndexOrThrow(_stmt, "client_id")
        val _columnIndexOfAttribution: Int = getColumnIndexOrThrow(_stmt, "attribution")
        val _columnIndexOfSuggestedClientId: Int = getColumnIndexOrThrow(_stmt, "suggested_client_id")
        val _columnIndexOfMsgType: Int = getColumnIndexOrThrow(_stmt, "msg_type")
        val _columnIndexOfRawText: Int = getColumnIndexOrThrow(_stmt, "raw_text")
        val _columnIndexOfMediaPath: Int = getColumnIndexOrThrow(_stmt, "media_path")
        val _columnIndexOfMediaSha256: Int = getColumnIndexOrThrow(_stmt, "media_sha256")
        val _columnIndexOfMediaMetaJson: Int = getColumnIndexOrThrow(_stmt, "media_meta_json")
        val _columnIndexOfMediaStatus: Int = getColumnIndexOrThrow(_stmt, "media_status")
        val _columnIndexOfExtractStatus: Int = getColumnIndexOrThrow(_stmt, "extract_status")
        val _columnIndexOfExtractedText: Int = getColumnIndexOrThrow(_stmt, "extracted_text")
        val _columnIndexOfStage: Int = getColumnIndexOrThrow(_stmt, "stage")
        val _columnIndexOfAttempts: Int = getColumnIndexOrThrow(_stmt, "attempts")
        val _columnIndexOfNextAttemptAt: Int = getColumnIndexOrThrow(_stmt, "next_attempt_at")
        val _columnIndexOfLastErrorClass: Int = getColumnIndexOrThrow(_stmt, "last_error_class")
        val _columnIndexOfSourceTime: Int = getColumnIndexOrThrow(_stmt, "source_time")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "created_at")
        val _result: MutableList<InboxItemEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: InboxItemEntity
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpSource: String
          _tmpSource = _stmt.getText(_columnIndexOfSource)
          val _tmpExternalId: String
          _tmpExternalId = _stmt.getText(_columnIndexOfExternalId)
          val _tmpSessionId: String
          _tmpSessionId = _stmt.getText(_columnIndexOfSessionId)
          val _tmpClientId: Long?
          if (_stmt.isNull(_columnIndexOfClientId)) {
            _tmpClientId = null
          } else {
            _tmpClientId = _stmt.getLong(_columnIndexOfClientId)
          }
          val _tmpAttribution: String
          _tmpAttribution = _stmt.getText(_columnIndexOfAttribution)
          val _tmpSuggestedClientId: Long?
          if (_stmt.isNull(_columnIndexOfSuggestedClientId)) {
            _tmpSuggestedClientId = null
          } else {
            _tmpSuggestedClientId = _stmt.getLong(_columnIndexOfSuggestedClientId)
          }
          val _tmpMsgType: String
          _tmpMsgType = _stmt.getText(_columnIndexOfMsgType)
          val _tmpRawText: String?
          if (_stmt.isNull(_columnIndexOfRawText)) {
            _tmpRawText = null
          } else {
            _tmpRawText = _stmt.getText(_columnIndexOfRawText)
          }
          val _tmpMediaPath: String?
          if (_stmt.isNull(_columnIndexOfMediaPath)) {
            _tmpMediaPath = null
          } else {
            _tmpMediaPath = _stmt.getText(_columnIndexOfMediaPath)
          }
          val _tmpMediaSha256: String?
          if (_stmt.isNull(_columnIndexOfMediaSha256)) {
            _tmpMediaSha256 = null
          } else {
            _tmpMediaSha256 = _stmt.getText(_columnIndexOfMediaSha256)
          }
          val _tmpMediaMetaJson: String?
          if (_stmt.isNull(_columnIndexOfMediaMetaJson)) {
            _tmpMediaMetaJson = null
          } else {
            _tmpMediaMetaJson = _stmt.getText(_columnIndexOfMediaMetaJson)
          }
          val _tmpMediaStatus: String
          _tmpMediaStatus = _stmt.getText(_columnIndexOfMediaStatus)
          val _tmpExtractStatus: String
          _tmpExtractStatus = _stmt.getText(_columnIndexOfExtractStatus)
          val _tmpExtractedText: String?
          if (_stmt.isNull(_columnIndexOfExtractedText)) {
            _tmpExtractedText = null
          } else {
            _tmpExtractedText = _stmt.getText(_columnIndexOfExtractedText)
          }
          val _tmpStage: String
          _tmpStage = _stmt.getText(_columnIndexOfStage)
          val _tmpAttempts: Int
          _tmpAttempts = _stmt.getLong(_columnIndexOfAttempts).toInt()
          val _tmpNextAttemptAt: Long
          _tmpNextAttemptAt = _stmt.getLong(_columnIndexOfNextAttemptAt)
          val _tmpLastErrorClass: String?
          if (_stmt.isNull(_columnIndexOfLastErrorClass)) {
            _tmpLastErrorClass = null
          } else {
            _tmpLastErrorClass = _stmt.getText(_columnIndexOfLastErrorClass)
          }
          val _tmpSourceTime: Long
          _tmpSourceTime = _stmt.getLong(_columnIndexOfSourceTime)
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          _item = InboxItemEntity(_tmpId,_tmpSource,_tmpExternalId,_tmpSessionId,_tmpClientId,_tmpAttribution,_tmpSuggestedClientId,_tmpMsgType,_tmpRawText,_tmpMediaPath,_tmpMediaSha256,_tmpMediaMetaJson,_tmpMediaStatus,_tmpExtractStatus,_tmpExtractedText,_tmpStage,_tmpAttempts,_tmpNextAttemptAt,_tmpLastErrorClass,_tmpSourceTime,_tmpCreatedAt)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Emits the number of rows in received or extracted, whatever their client_id or
   * next_attempt_at, so rows waiting for a retry time are counted too.
   * countAttributedPendingStage2 is the one-shot form that counts only rows with a client.
   */
  public override fun countPendingStage2(): Flow<Int> {
    val _sql: String = "SELECT COUNT(*) FROM inbox_items WHERE stage IN ('received', 'extracted')"
    return createFlow(__db, false, arrayOf("inbox_items")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _result: Int
        // A COUNT query always produces exactly one row, so the counted value is what reaches the
        // Flow.
        if (_stmt.step()) {
          val _tmp: Int
          _tmp = _stmt.getLong(0).toInt()
          _result = _tmp
        } else {
          _result = 0
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Emits at most 50 failed rows, those with the latest created_at. Older failures stay in the
   * table, are left out of this list, and are still reset by resetAllFailedItems.
   */
  public override fun observeFailed(): Flow<List<InboxItemEntity>> {
    // Rows with the same created_at have no tie-breaker, so SQLite decides their relative order
    // and it may differ between emissions.
    val _sql: String = "SELECT * FROM inbox_items WHERE stage = 'failed' ORDER BY created_at DESC LIMIT 50"
    return createFlow(__db, false, arrayOf("inbox_items")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfSource: Int = getColumnIndexOrThrow(_stmt, "source")
        val _columnIndexOfExternalId: Int = getColumnIndexOrThrow(_stmt, "external_id")
        val _columnIndexOfSessionId: Int = getColumnIndexOrThrow(_stmt, "session_id")
        val _columnIndexOfClientId: Int = getColumnIndexOrThrow(_stmt, "client_id")
        val _columnIndexOfAttribution: Int = getColumnIndexOrThrow(_stmt, "attribution")
        val _columnIndexOfSuggestedClientId: Int = getColumnIndexOrThrow(_stmt, "suggested_client_id")
        val _columnIndexOfMsgType: Int = getColumnIndexOrThrow(_stmt, "msg_type")
        val _columnIndexOfRawText: Int = getColumnIndexOrThrow(_stmt, "raw_text")
        val _columnIndexOfMediaPath: Int = getColumnIndexOrThrow(_stmt, "media_path")
        val _columnIndexOfMediaSha256: Int = getColumnIndexOrThrow(_stmt, "media_sha256")
        val _columnIndexOfMediaMetaJson: Int = getColumnIndexOrThrow(_stmt, "media_meta_json")
        val _columnIndexOfMediaStatus: Int = getColumnIndexOrThrow(_stmt, "media_status")
        val _columnIndexOfExtractStatus: Int = getColumnIndexOrThrow(_stmt, "extract_status")
        val _columnIndexOfExtractedText: Int = getColumnIndexOrThrow(_stmt, "extracted_text")
        val _columnIndexOfStage: Int = getColumnIndexOrThrow(_stmt, "stage")
        val _columnIndexOfAttempts: Int = getColumnIndexOrThrow(_stmt, "attempts")
        val _columnIndexOfNextAttemptAt: Int = getColumnIndexOrThrow(_stmt, "next_attempt_at")
        val _columnIndexOfLastErrorClass: Int = getColumnIndexOrThrow(_stmt, "last_error_class")
        val _columnIndexOfSourceTime: Int = getColumnIndexOrThrow(_stmt, "source_time")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "created_at")
        val _result: MutableList<InboxItemEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: InboxItemEntity
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpSource: String
          _tmpSource = _stmt.getText(_columnIndexOfSource)
          val _tmpExternalId: String
          _tmpExternalId = _stmt.getText(_columnIndexOfExternalId)
          val _tmpSessionId: String
          _tmpSessionId = _stmt.getText(_columnIndexOfSessionId)
          val _tmpClientId: Long?
          if (_stmt.isNull(_columnIndexOfClientId)) {
            _tmpClientId = null
          } else {
            _tmpClientId = _stmt.getLong(_columnIndexOfClientId)
          }
          val _tmpAttribution: String
          _tmpAttribution = _stmt.getText(_columnIndexOfAttribution)
          val _tmpSuggestedClientId: Long?
          if (_stmt.isNull(_columnIndexOfSuggestedClientId)) {
            _tmpSuggestedClientId = null
          } else {
            _tmpSuggestedClientId = _stmt.getLong(_columnIndexOfSuggestedClientId)
          }
          val _tmpMsgType: String
          _tmpMsgType = _stmt.getText(_columnIndexOfMsgType)
          val _tmpRawText: String?
          if (_stmt.isNull(_columnIndexOfRawText)) {
            _tmpRawText = null
          } else {
            _tmpRawText = _stmt.getText(_columnIndexOfRawText)
          }
          val _tmpMediaPath: String?
          if (_stmt.isNull(_columnIndexOfMediaPath)) {
            _tmpMediaPath = null
          } else {
            _tmpMediaPath = _stmt.getText(_columnIndexOfMediaPath)
          }
          val _tmpMediaSha256: String?
          if (_stmt.isNull(_columnIndexOfMediaSha256)) {
            _tmpMediaSha256 = null
          } else {
            _tmpMediaSha256 = _stmt.getText(_columnIndexOfMediaSha256)
          }
          val _tmpMediaMetaJson: String?
          if (_stmt.isNull(_columnIndexOfMediaMetaJson)) {
            _tmpMediaMetaJson = null
          } else {
            _tmpMediaMetaJson = _stmt.getText(_columnIndexOfMediaMetaJson)
          }
          val _tmpMediaStatus: String
          _tmpMediaStatus = _stmt.getText(_columnIndexOfMediaStatus)
          val _tmpExtractStatus: String
          _tmpExtractStatus = _stmt.getText(_columnIndexOfExtractStatus)
          val _tmpExtractedText: String?
          if (_stmt.isNull(_columnIndexOfExtractedText)) {
            _tmpExtractedText = null
          } else {
            _tmpExtractedText = _stmt.getText(_columnIndexOfExtractedText)
          }
          val _tmpStage: String
          _tmpStage = _stmt.getText(_columnIndexOfStage)
          val _tmpAttempts: Int
          _tmpAttempts = _stmt.getLong(_columnIndexOfAttempts).toInt()
          val _tmpNextAttemptAt: Long
          _tmpNextAttemptAt = _stmt.getLong(_columnIndexOfNextAttemptAt)
          val _tmpLastErrorClass: String?
          if (_stmt.isNull(_columnIndexOfLastErrorClass)) {
            _tmpLastErrorClass = null
          } else {
            _tmpLastErrorClass = _stmt.getText(_columnIndexOfLastErrorClass)
          }
          val _tmpSourceTime: Long
          _tmpSourceTime = _stmt.getLong(_columnIndexOfSourceTime)
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          _item = InboxItemEntity(_tmpId,_tmpSource,_tmpExternalId,_tmpSessionId,_tmpClientId,_tmpAttribution,_tmpSuggestedClientId,_tmpMsgType,_tmpRawText,_tmpMediaPath,_tmpMediaSha256,_tmpMediaMetaJson,_tmpMediaStatus,_tmpExtractStatus,_tmpExtractedText,_tmpStage,_tmpAttempts,_tmpNextAttemptAt,_tmpLastErrorClass,_tmpSourceTime,_tmpCreatedAt)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns up to limit due rows that have a client, are still in received, and no longer wait on
   * media. For example, a row with client 3, stage received, next_attempt_at 0 and media_status
   * pending is held back until updateMedia sets another status.
   */
  public override suspend fun listRunnableAttributedExtraction(nowMillis: Long, limit: Int): List<InboxItemEntity> {
    // A comparison with NULL is never true, so a NULL media_status would also be excluded. Every
    // write in this DAO stores a non-null media_status, so those writes never produce that case.
    val _sql: String = """
        SELECT * FROM inbox_items
        WHERE client_id IS NOT NULL
          AND stage = 'received'
          AND next_attempt_at <= ?
          AND media_status != 'pending'
        ORDER BY id ASC
        LIMIT ?
        """
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, nowMillis)
        _argIndex = 2
        _stmt.bindLong(_argIndex, limit.toLong())
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfSource: Int = getColumnIndexOrThrow(_stmt, "source")
        val _columnIndexOfExternalId: Int = getColumnIndexOrThrow(_stmt, "external_id")
        val _columnIndexOfSessionId: Int = getColumnIndexOrThrow(_stmt, "session_id")
        val _columnIndexOfClientId: Int = getColumnIndexOrThrow(_stmt, "client_id")
        val _columnIndexOfAttribution: Int = getColumnIndexOrThrow(_stmt, "attribution")
        val _columnIndexOfSuggestedClientId: Int = getColumnIndexOrThrow(_stmt, "suggested_client_id")
        val _columnIndexOfMsgType: Int = getColumnIndexOrThrow(_stmt, "msg_type")
        val _columnIndexOfRawText: Int = getColumnIndexOrThrow(_stmt, "raw_text")
        val _columnIndexOfMediaPath: Int = getColumnIndexOrThrow(_stmt, "media_path")
        val _columnIndexOfMediaSha256: Int = getColumnIndexOrThrow(_stmt, "media_sha256")
        val _columnIndexOfMediaMetaJson: Int = getColumnIndexOrThrow(_stmt, "media_meta_json")
        val _columnIndexOfMediaStatus: Int = getColumnIndexOrThrow(_stmt, "media_status")
        val _columnIndexOfExtractStatus: Int = getColumnIndexOrThrow(_stmt, "extract_status")
        val _columnIndexOfExtractedText: Int = getColumnIndexOrThrow(_stmt, "extracted_text")
        val _columnIndexOfStage: Int = getColumnIndexOrThrow(_stmt, "stage")
        val _columnIndexOfAttempts: Int = getColumnIndexOrThrow(_stmt, "attempts")
        val _columnIndexOfNextAttemptAt: Int = getColumnIndexOrThrow(_stmt, "next_attempt_at")
        val _columnIndexOfLastErrorClass: Int = getColumnIndexOrThrow(_stmt, "last_error_class")
        val _columnIndexOfSourceTime: Int = getColumnIndexOrThrow(_stmt, "source_time")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "created_at")
        val _result: MutableList<InboxItemEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: InboxItemEntity
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpSource: String
          _tmpSource = _stmt.getText(_columnIndexOfSource)
          val _tmpExternalId: String
          _tmpExternalId = _stmt.getText(_columnIndexOfExternalId)
          val _tmpSessionId: String
          _tmpSessionId = _stmt.getText(_columnIndexOfSessionId)
          val _tmpClientId: Long?
          if (_stmt.isNull(_columnIndexOfClientId)) {
            _tmpClientId = null
          } else {
            _tmpClientId = _stmt.getLong(_columnIndexOfClientId)
          }
          val _tmpAttribution: String
          _tmpAttribution = _stmt.getText(_columnIndexOfAttribution)
          val _tmpSuggestedClientId: Long?
          if (_stmt.isNull(_columnIndexOfSuggestedClientId)) {
            _tmpSuggestedClientId = null
          } else {
            _tmpSuggestedClientId = _stmt.getLong(_columnIndexOfSuggestedClientId)
          }
          val _tmpMsgType: String
          _tmpMsgType = _stmt.getText(_columnIndexOfMsgType)
          val _tmpRawText: String?
          if (_stmt.isNull(_columnIndexOfRawText)) {
            _tmpRawText = null
          } else {
            _tmpRawText = _stmt.getText(_columnIndexOfRawText)
          }
          val _tmpMediaPath: String?
          if (_stmt.isNull(_columnIndexOfMediaPath)) {
            _tmpMediaPath = null
          } else {
            _tmpMediaPath = _stmt.getText(_columnIndexOfMediaPath)
          }
          val _tmpMediaSha256: String?
          if (_stmt.isNull(_columnIndexOfMediaSha256)) {
            _tmpMediaSha256 = null
          } else {
            _tmpMediaSha256 = _stmt.getText(_columnIndexOfMediaSha256)
          }
          val _tmpMediaMetaJson: String?
          if (_stmt.isNull(_columnIndexOfMediaMetaJson)) {
            _tmpMediaMetaJson = null
          } else {
            _tmpMediaMetaJson = _stmt.getText(_columnIndexOfMediaMetaJson)
          }
          val _tmpMediaStatus: String
          _tmpMediaStatus = _stmt.getText(_columnIndexOfMediaStatus)
          val _tmpExtractStatus: String
          _tmpExtractStatus = _stmt.getText(_columnIndexOfExtractStatus)
          val _tmpExtractedText: String?
          if (_stmt.isNull(_columnIndexOfExtractedText)) {
            _tmpExtractedText = null
          } else {
            _tmpExtractedText = _stmt.getText(_columnIndexOfExtractedText)
          }
          val _tmpStage: String
          _tmpStage = _stmt.getText(_columnIndexOfStage)
          val _tmpAttempts: Int
          _tmpAttempts = _stmt.getLong(_columnIndexOfAttempts).toInt()
          val _tmpNextAttemptAt: Long
          _tmpNextAttemptAt = _stmt.getLong(_columnIndexOfNextAttemptAt)
          val _tmpLastErrorClass: String?
          if (_stmt.isNull(_columnIndexOfLastErrorClass)) {
            _tmpLastErrorClass = null
          } else {
            _tmpLastErrorClass = _stmt.getText(_columnIndexOfLastErrorClass)
          }
          val _tmpSourceTime: Long
          _tmpSourceTime = _stmt.getLong(_columnIndexOfSourceTime)
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          _item = InboxItemEntity(_tmpId,_tmpSource,_tmpExternalId,_tmpSessionId,_tmpClientId,_tmpAttribution,_tmpSuggestedClientId,_tmpMsgType,_tmpRawText,_tmpMediaPath,_tmpMediaSha256,_tmpMediaMetaJson,_tmpMediaStatus,_tmpExtractStatus,_tmpExtractedText,_tmpStage,_tmpAttempts,_tmpNextAttemptAt,_tmpLastErrorClass,_tmpSourceTime,_tmpCreatedAt)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns distinct session ids that have at least one extracted, assigned and due row, and no
   * row still in received. For example, session A with row 5 extracted and row 6 received is held
   * back; once row 6 leaves received, A is returned. Rows in needs_client or failed do not block a
   * session.
   */
  public override suspend fun listSessionIdsReadyToArchive(nowMillis: Long, limit: Int): List<String> {
    // LIMIT counts sessions, not rows, because DISTINCT runs first. SQLite accepts ORDER BY on the
    // unselected e.id, and each session is ordered by the id of one of its qualifying rows.
    val _sql: String = """
        SELECT DISTINCT e.session_id
        FROM inbox_items e
        WHERE e.stage = 'extracted'
          AND e.client_id IS NOT NULL
          AND e.next_attempt_at <= ?
          AND NOT EXISTS (
              SELECT 1 FROM inbox_items r
              WHERE r.session_id = e.session_id
                AND r.stage = 'received'
          )
        ORDER BY e.id ASC
        LIMIT ?
        """
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, nowMillis)
        _argIndex = 2
        _stmt.bindLong(_argIndex, limit.toLong())
        val _result: MutableList<String> = mutableListOf()
        while (_stmt.step()) {
          val _item: String
          // session_id is always bound as non-null text by the insert adapter, so getText reads it
          // without an isNull check.
          _item = _stmt.getText(0)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * A one-shot count, not a Flow, of rows that have a client and are in received or extracted.
   * next_attempt_at is not checked, so rows waiting for a retry delay are included.
   */
  public override suspend fun countAttributedPendingStage2(): Int {
    val _sql: String = "SELECT COUNT(*) FROM inbox_items WHERE client_id IS NOT NULL AND stage IN ('received', 'extracted')"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _result: Int
        if (_stmt.step()) {
          val _tmp: Int
          _tmp = _stmt.getLong(0).toInt()
          _result = _tmp
        } else {
          _result = 0
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Counts assigned rows still in received that look like PDFs, judged from their path, text or
   * metadata. The result comes from a single read, and 0 means no such row.
   */
  public override suspend fun countAttributedPendingPdfs(): Int {
    // COALESCE turns each NULL column into an empty string before LOWER and LIKE, and an empty
    // string matches none of the three patterns. The patterns differ: media_path must end in .pdf,
    // raw_text may contain .pdf anywhere, and media_meta_json only needs the letters pdf. For
    // example, media_path 'Scan.PDF' counts, raw_text 'file.pdfx' counts, and media_path
    // 'pdf_notes.txt' with the other two columns NULL does not.
    val _sql: String = """
        SELECT COUNT(*) FROM inbox_items
        WHERE client_id IS NOT NULL
          AND stage = 'received'
          AND (
              LOWER(COALESCE(media_path, '')) LIKE '%.pdf'
              OR LOWER(COALESCE(raw_text, '')) LIKE '%.pdf%'
              OR LOWER(COALESCE(media_meta_json, '')) LIKE '%pdf%'
          )
        """
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _result: Int
        if (_stmt.step()) {
          val _tmp: Int
          _tmp = _stmt.getLong(0).toInt()
          _result = _tmp
        } else {
          _result = 0
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Overwrites the client_id, attribution and suggested_client_id of one row and returns the
   * number of rows changed: 1 when the id exists and 0 when it does not. Stage is not touched, so
   * a row in needs_client stays there even after it gets a client.
   */
  public override suspend fun updateAttribution(
    id: Long,
    clientId: Long?,
    attribution: String,
    suggestedClientId: Long?,
  ): Int {
    val _sql: String = """
        UPDATE inbox_items
        SET client_id = ?,
            attribution = ?,
            suggested_client_id = ?
        WHERE id = ?
        """
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // Passing null stores SQL NULL, which the IS NULL tests in observeNeedsClient,
        // assignClientToSession and markSessionNeedsClient treat as unassigned.
        if (clientId == null) {
          _stmt.bindNull(_argIndex)
        } else {
          _stmt.bindLong(_argIndex, clientId)
        }
        _argIndex = 2
        _stmt.bindText(_argIndex, attribution)
        _argIndex = 3
        if (suggestedClientId == null) {
          _stmt.bindNull(_argIndex)
        } else {
          _stmt.bindLong(_argIndex, suggestedClientId)
        }
        _argIndex = 4
        _stmt.bindLong(_argIndex, id)
        // An UPDATE returns no rows; a single step() runs it, and the change count is read
        // afterwards.
        _stmt.step()
        // Reads SQLite's changes() on the same connection, so it reports the rows touched by the
        // UPDATE just stepped. No other statement may run on this connection in between, or the
        // count would belong to that statement.
        getTotalChangedRows(_connection)
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Sets the path, hash and media status of one row together and returns 1 or 0 depending on
   * whether the id exists. A status other than pending removes the row from the pending-media
   * lists and lets listRunnableAttributedExtraction pick it up.
   */
  public override suspend fun updateMedia(
    id: Long,
    mediaPath: String?,
    mediaSha256: String?,
    mediaStatus: String,
  ): Int {
    val _sql: String = """
        UPDATE inbox_items
        SET media_path = ?,
            media_sha256 = ?,
            media_status = ?
        WHERE id = ?
        """
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // mediaPath and mediaSha256 bind NULL independently of each other, so a path can be stored
        // without a hash, or both can be cleared in one call.
        if (mediaPath == null) {
          _stmt.bindNull(_argIndex)
        } else {
          _stmt.bindText(_argIndex, mediaPath)
        }
        _argIndex = 2
        if (mediaSha256 == null) {
          _stmt.bindNull(_argIndex)
        } else {
          _stmt.bindText(_argIndex, mediaSha256)
        }
        _argIndex = 3
        _stmt.bindText(_argIndex, mediaStatus)
        _argIndex = 4
        _stmt.bindLong(_argIndex, id)
        _stmt.step()
        getTotalChangedRows(_connection)
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Replaces the media_meta_json of one row and returns 1 or 0 depending on whether the id exists.
   */
  public override suspend fun updateMediaMetaJson(id: Long, mediaMetaJson: String?): Int {
    val _sql: String = "UPDATE inbox_items SET media_meta_json = ? WHERE id = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // Storing null clears the column, which also takes the row out of
        // listLegacyPlaintextMediaMeta, because that query needs the column to be non-null.
        if (mediaMetaJson == null) {
          _stmt.bindNull(_argIndex)
        } else {
          _stmt.bindText(_argIndex, mediaMetaJson)
        }
        _argIndex = 2
        _stmt.bindLong(_argIndex, id)
        _stmt.step()
        getTotalChangedRows(_connection)
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Writes the outcome of one processing attempt in a single statement: the extraction status and
   * text, the new stage, the attempt count and the next retry time. The caller supplies every
   * value, including the incremented attempts. For example, after a failure at time 1000, passing
   * nextAttemptAt 1500 keeps the row out of listRunnableStage2 until nowMillis reaches 1500.
   */
  public override suspend fun updateStage2Progress(
    id: Long,
    extractStatus: String,
    extractedText: String?,
    stage: String,
    attempts: Int,
    nextAttemptAt: Long,
    lastErrorClass: String?,
  ): Int {
    val _sql: String = """
        UPDATE inbox_items
        SET extract_status = ?,
            extracted_text = ?,
            stage = ?,
            attempts = ?,
            next_attempt_at = ?,
            last_error_class = ?
        WHERE id = ?
        """
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, extractStatus)
        _argIndex = 2
        if (extractedText == null) {
          _stmt.bindNull(_argIndex)
        } else {
          _stmt.bindText(_argIndex, extractedText)
        }
        _argIndex = 3
        _stmt.bindText(_argIndex, stage)
        _argIndex = 4
        _stmt.bindLong(_argIndex, attempts.toLong())
        _argIndex = 5
        _stmt.bindLong(_argIndex, nextAttemptAt)
        _argIndex = 6
        if (lastErrorClass == null) {
          _stmt.bindNull(_argIndex)
        } else {
          _stmt.bindText(_argIndex, lastErrorClass)
        }
        _argIndex = 7
        // id is bound last because WHERE comes after SET in the SQL; the bind order follows
        // placeholder positions, not the order of the parameters.
        _stmt.bindLong(_argIndex, id)
        _stmt.step()
        getTotalChangedRows(_connection)
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Gives one client to every unassigned row of a session that is in received or needs_client, and
   * moves those rows to the given stage, all in one statement. Rows that already have a client, or
   * are in any other stage, keep their values. For example, a session with rows received/NULL,
   * needs_client/NULL and extracted/7 updates two rows and returns 2, and a second call returns 0.
   */
  public override suspend fun assignClientToSession(
    sessionId: String,
    clientId: Long,
    attribution: String,
    stage: String,
  ): Int {
    val _sql: String = """
        UPDATE inbox_items
        SET client_id = ?,
            attribution = ?,
            stage = ?
        WHERE session_id = ? AND client_id IS NULL AND stage IN ('received', 'needs_client')
        """
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // clientId is bound first and sessionId last: the three SET values fill placeholders 1 to
        // 3 before the WHERE value at 4.
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, clientId)
        _argIndex = 2
        _stmt.bindText(_argIndex, attribution)
        _argIndex = 3
        _stmt.bindText(_argIndex, stage)
        _argIndex = 4
        _stmt.bindText(_argIndex, sessionId)
        _stmt.step()
        getTotalChangedRows(_connection)
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Moves a session's unassigned received rows to needs_client, where observeNeedsClient lists
   * them for every source. Rows with a client are never touched, and repeating the call changes
   * nothing and returns 0.
   */
  public override suspend fun markSessionNeedsClient(sessionId: String): Int {
    val _sql: String = """
        UPDATE inbox_items
        SET stage = 'needs_client'
        WHERE session_id = ?
          AND client_id IS NULL
          AND stage = 'received'
        """
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, sessionId)
        _stmt.step()
        getTotalChangedRows(_connection)
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Puts one failed row back into the queue. A row whose extraction had finished goes to
   * extracted, and any other row restarts from received with extract_status pending. For example,
   * extracted_text 'abc' with status done becomes extracted/done, while NULL text with status done
   * becomes received/pending. attempts and next_attempt_at drop to 0, so the row is due at once.
   */
  public override suspend fun resetFailedItem(id: Long): Int {
    // Both CASE expressions test the same condition on the old values, because SQLite evaluates
    // every SET expression against the row as it stood before the UPDATE. That is why
    // extract_status can be rewritten in the same statement without affecting which stage is
    // chosen.
    val _sql: String = """
        UPDATE inbox_items
        SET stage = CASE WHEN extracted_text IS NOT NULL AND extract_status = 'done' THEN 'extracted' ELSE 'received' END,
            extract_status = CASE WHEN extracted_text IS NOT NULL AND extract_status = 'done' THEN 'done' ELSE 'pending' END,
            next_attempt_at = 0,
            attempts = 0,
            last_error_class = NULL
        WHERE id = ?
          AND stage = 'failed'
        """
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // Only the id is bound, and the stage = 'failed' filter makes the call do nothing for a
        // row in any other stage, so two calls in a row return 1 and then 0.
        _stmt.bindLong(_argIndex, id)
        _stmt.step()
        getTotalChangedRows(_connection)
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Applies the same reset as resetFailedItem to every failed row, including rows beyond the 50
   * that observeFailed shows, and returns how many rows were reset. With no failed rows it returns
   * 0.
   */
  public override suspend fun resetAllFailedItems(): Int {
    val _sql: String = """
        UPDATE inbox_items
        SET stage = CASE WHEN extracted_text IS NOT NULL AND extract_status = 'done' THEN 'extracted' ELSE 'received' END,
            extract_status = CASE WHEN extracted_text IS NOT NULL AND extract_status = 'done' THEN 'done' ELSE 'pending' END,
            next_attempt_at = 0,
            attempts = 0,
            last_error_class = NULL
        WHERE stage = 'failed'
        """
    // The reset runs as one statement inside a write transaction, so either every failed row is
    // reset or, if the statement fails, none are.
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

  /**
   * Reports the type converters this DAO needs. The list is empty because every column is read and
   * bound directly as a Long, Int or String.
   */
  public companion object {
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
