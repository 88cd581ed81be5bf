/*
 * Implements ThreadDao against the `threads` table of a RoomDatabase with explicit SQL over
 * SQLiteStatement. Each read borrows a connection through performSuspending or createFlow, then
 * prepares a statement, binds its arguments and resolves column positions by name. It maps the
 * rows into ThreadEntity and closes the statement in a finally block. Writes go either through an
 * insert adapter built once in init or through two compare-and-set UPDATEs. Those UPDATEs return
 * the number of changed rows, so a caller can tell whether its expected version or cursor still
 * held. The two Flow methods re-run their query whenever Room reports a change to `threads`.
 */
package com.quatadex.agent.data.db.dao

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.getTotalChangedRows
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement

import com.quatadex.agent.data.db.entity.ThreadEntity

import kotlin.reflect.KClass

import kotlinx.coroutines.flow.Flow

@Suppress("ktlint:standard:max-line-length")
public class ThreadDao_Impl(
  __db: RoomDatabase,
) : ThreadDao {
  /**
   * Database handle shared by every method; each query borrows a connection from it instead of
   * holding one.
   */
  private val __db: RoomDatabase

  /**
   * Insert adapter built once per DAO instance in init, so the INSERT text and its binding are not
   * rebuilt on each call.
   */
  private val __insertAdapterOfThreadEntity: EntityInsertAdapter<ThreadEntity>
  init {
    this.__db = __db
    // The bind order below must match the column order listed in createQuery, position for
    // position.
    this.__insertAdapterOfThreadEntity = object : EntityInsertAdapter<ThreadEntity>() {
      // nullif(?, 0) turns an id of 0 into NULL, so if `id` is the table's integer primary key
      // SQLite assigns the next rowid: ThreadEntity(id = 0, ...) gets a fresh id, while id = 5 is
      // inserted as 5 and, under OR ABORT, makes the statement fail if 5 already exists.
      protected override fun createQuery(): String = "INSERT OR ABORT INTO `threads` (`id`,`client_id`,`context_start_msg_id`,`rolling_summary`,`summary_version`,`last_extracted_msg_id`,`updated_at`) VALUES (nullif(?, 0),?,?,?,?,?,?)"

      // Binds all seven columns at positions 1 to 7, in the same order as the INSERT column list.
      protected override fun bind(statement: SQLiteStatement, entity: ThreadEntity) {
        statement.bindLong(1, entity.id)
        val _tmpClientId: Long? = entity.clientId
        // A null clientId is stored as SQL NULL rather than a number, which is what
        // getGlobalThread later selects with IS NULL.
        if (_tmpClientId == null) {
          statement.bindNull(2)
        } else {
          statement.bindLong(2, _tmpClientId)
        }
        statement.bindLong(3, entity.contextStartMsgId)
        statement.bindText(4, entity.rollingSummary)
        statement.bindLong(5, entity.summaryVersion)
        statement.bindLong(6, entity.lastExtractedMsgId)
        statement.bindLong(7, entity.updatedAt)
      }
    }
  }

  /**
   * The arguments false and true request a writable connection inside a transaction.
   * insertAndReturnId returns the rowid of the new row, which is the assigned id when the entity's
   * id was 0.
   */
  public override suspend fun insert(thread: ThreadEntity): Long = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfThreadEntity.insertAndReturnId(_connection, thread)
  }

  /**
   * Looks up one thread by primary key and returns null when no row matches.
   */
  public override suspend fun getById(id: Long): ThreadEntity? {
    val _sql: String = "SELECT * FROM threads WHERE id = ? LIMIT 1"
    // The arguments true and false request a read-only connection without a transaction.
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      // The finally block closes the statement even when getColumnIndexOrThrow or the row mapping
      // throws.
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, id)
        // Column positions are resolved by name once, before stepping. getColumnIndexOrThrow
        // throws if the SELECT * result lacks a column, so a schema that drifts from these names
        // fails at once.
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfClientId: Int = getColumnIndexOrThrow(_stmt, "client_id")
        val _columnIndexOfContextStartMsgId: Int = getColumnIndexOrThrow(_stmt, "context_start_msg_id")
        val _columnIndexOfRollingSummary: Int = getColumnIndexOrThrow(_stmt, "rolling_summary")
        val _columnIndexOfSummaryVersion: Int = getColumnIndexOrThrow(_stmt, "summary_version")
        val _columnIndexOfLastExtractedMsgId: Int = getColumnIndexOrThrow(_stmt, "last_extracted_msg_id")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updated_at")
        val _result: ThreadEntity?
        if (_stmt.step()) {
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpClientId: Long?
          if (_stmt.isNull(_columnIndexOfClientId)) {
            _tmpClientId = null
          } else {
            _tmpClientId = _stmt.getLong(_columnIndexOfClientId)
          }
          val _tmpContextStartMsgId: Long
          _tmpContextStartMsgId = _stmt.getLong(_columnIndexOfContextStartMsgId)
          val _tmpRollingSummary: String
          _tmpRollingSummary = _stmt.getText(_columnIndexOfRollingSummary)
          val _tmpSummaryVersion: Long
          _tmpSummaryVersion = _stmt.getLong(_columnIndexOfSummaryVersion)
          val _tmpLastExtractedMsgId: Long
          _tmpLastExtractedMsgId = _stmt.getLong(_columnIndexOfLastExtractedMsgId)
          val _tmpUpdatedAt: Long
          _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
          _result = ThreadEntity(
            id = _tmpId,
            clientId = _tmpClientId,
            contextStartMsgId = _tmpContextStartMsgId,
            rollingSummary = _tmpRollingSummary,
            summaryVersion = _tmpSummaryVersion,
            lastExtractedMsgId = _tmpLastExtractedMsgId,
            updatedAt = _tmpUpdatedAt,
          )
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
   * Same query as getById, but as a Flow that emits the current row or null. Because the watched
   * table list is just "threads", a change to any row re-runs the query and emits again.
   */
  public override fun observeById(id: Long): Flow<ThreadEntity?> {
    val _sql: String = "SELECT * FROM threads WHERE id = ? LIMIT 1"
    // The false argument runs each re-query outside a transaction.
    return createFlow(__db, false, arrayOf("threads")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, id)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfClientId: Int = getColumnIndexOrThrow(_stmt, "client_id")
        val _columnIndexOfContextStartMsgId: Int = getColumnIndexOrThrow(_stmt, "context_start_msg_id")
        val _columnIndexOfRollingSummary: Int = getColumnIndexOrThrow(_stmt, "rolling_summary")
        val _columnIndexOfSummaryVersion: Int = getColumnIndexOrThrow(_stmt, "summary_version")
        val _columnIndexOfLastExtractedMsgId: Int = getColumnIndexOrThrow(_stmt, "last_extracted_msg_id")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updated_at")
        val _result: ThreadEntity?
        if (_stmt.step()) {
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpClientId: Long?
          if (_stmt.isNull(_columnIndexOfClientId)) {
            _tmpClientId = null
          } else {
            _tmpClientId = _stmt.getLong(_columnIndexOfClientId)
          }
          val _tmpContextStartMsgId: Long
          _tmpContextStartMsgId = _stmt.getLong(_columnIndexOfContextStartMsgId)
          val _tmpRollingSummary: String
          _tmpRollingSummary = _stmt.getText(_columnIndexOfRollingSummary)
          val _tmpSummaryVersion: Long
          _tmpSummaryVersion = _stmt.getLong(_columnIndexOfSummaryVersion)
          val _tmpLastExtractedMsgId: Long
          _tmpLastExtractedMsgId = _stmt.getLong(_columnIndexOfLastExtractedMsgId)
          val _tmpUpdatedAt: Long
          _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
          _result = ThreadEntity(
            id = _tmpId,
            clientId = _tmpClientId,
            contextStartMsgId = _tmpContextStartMsgId,
            rollingSummary = _tmpRollingSummary,
            summaryVersion = _tmpSummaryVersion,
            lastExtractedMsgId = _tmpLastExtractedMsgId,
            updatedAt = _tmpUpdatedAt,
          )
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
   * Finds a thread by its client id. LIMIT 1 with no ORDER BY means that if several rows share a
   * client_id, the query does not fix which of them is returned.
   */
  public override suspend fun getByClientId(clientId: Long): ThreadEntity? {
    val _sql: String = "SELECT * FROM threads WHERE client_id = ? LIMIT 1"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, clientId)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfClientId: Int = getColumnIndexOrThrow(_stmt, "client_id")
        val _columnIndexOfContextStartMsgId: Int = getColumnIndexOrThrow(_stmt, "context_start_msg_id")
        val _columnIndexOfRollingSummary: Int = getColumnIndexOrThrow(_stmt, "rolling_summary")
        val _columnIndexOfSummaryVersion: Int = getColumnIndexOrThrow(_stmt, "summary_version")
        val _columnIndexOfLastExtractedMsgId: Int = getColumnIndexOrThrow(_stmt, "last_extracted_msg_id")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updated_at")
        val _result: ThreadEntity?
        if (_stmt.step()) {
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpClientId: Long?
          if (_stmt.isNull(_columnIndexOfClientId)) {
            _tmpClientId = null
          } else {
            _tmpClientId = _stmt.getLong(_columnIndexOfClientId)
          }
          val _tmpContextStartMsgId: Long
          _tmpContextStartMsgId = _stmt.getLong(_columnIndexOfContextStartMsgId)
          val _tmpRollingSummary: String
          _tmpRollingSummary = _stmt.getText(_columnIndexOfRollingSummary)
          val _tmpSummaryVersion: Long
          _tmpSummaryVersion = _stmt.getLong(_columnIndexOfSummaryVersion)
          val _tmpLastExtractedMsgId: Long
          _tmpLastExtractedMsgId = _stmt.getLong(_columnIndexOfLastExtractedMsgId)
          val _tmpUpdatedAt: Long
          _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
          _result = ThreadEntity(
            id = _tmpId,
            clientId = _tmpClientId,
            contextStartMsgId = _tmpContextStartMsgId,
            rollingSummary = _tmpRollingSummary,
            summaryVersion = _tmpSummaryVersion,
            lastExtractedMsgId = _tmpLastExtractedMsgId,
            updatedAt = _tmpUpdatedAt,
          )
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
   * Returns the oldest thread with no client. For example, if rows 3 and 7 both have client_id
   * NULL, ORDER BY id ASC yields row 3. Null is returned when every row has a client.
   */
  public override suspend fun getGlobalThread(): ThreadEntity? {
    val _sql: String = "SELECT * FROM threads WHERE client_id IS NULL ORDER BY id ASC LIMIT 1"
    // No arguments are bound because the query has no placeholders.
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfClientId: Int = getColumnIndexOrThrow(_stmt, "client_id")
        val _columnIndexOfContextStartMsgId: Int = getColumnIndexOrThrow(_stmt, "context_start_msg_id")
        val _columnIndexOfRollingSummary: Int = getColumnIndexOrThrow(_stmt, "rolling_summary")
        val _columnIndexOfSummaryVersion: Int = getColumnIndexOrThrow(_stmt, "summary_version")
        val _columnIndexOfLastExtractedMsgId: Int = getColumnIndexOrThrow(_stmt, "last_extracted_msg_id")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updated_at")
        val _result: ThreadEntity?
        if (_stmt.step()) {
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpClientId: Long?
          if (_stmt.isNull(_columnIndexOfClientId)) {
            _tmpClientId = null
          } else {
            _tmpClientId = _stmt.getLong(_columnIndexOfClientId)
          }
          val _tmpContextStartMsgId: Long
          _tmpContextStartMsgId = _stmt.getLong(_columnIndexOfContextStartMsgId)
          val _tmpRollingSummary: String
          _tmpRollingSummary = _stmt.getText(_columnIndexOfRollingSummary)
          val _tmpSummaryVersion: Long
          _tmpSummaryVersion = _stmt.getLong(_columnIndexOfSummaryVersion)
          val _tmpLastExtractedMsgId: Long
          _tmpLastExtractedMsgId = _stmt.getLong(_columnIndexOfLastExtractedMsgId)
          val _tmpUpdatedAt: Long
          _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
          _result = ThreadEntity(
            id = _tmpId,
            clientId = _tmpClientId,
            contextStartMsgId = _tmpContextStartMsgId,
            rollingSummary = _tmpRollingSummary,
            summaryVersion = _tmpSummaryVersion,
            lastExtractedMsgId = _tmpLastExtractedMsgId,
            updatedAt = _tmpUpdatedAt,
          )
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
   * Emits every thread with the most recently updated first, and an empty list rather than null
   * when the table is empty. Both CAS updates below set updated_at, so a successful update can
   * move a row to the front of this list.
   */
  public override fun observeAll(): Flow<List<ThreadEntity>> {
    val _sql: String = "SELECT * FROM threads ORDER BY updated_at DESC"
    return createFlow(__db, false, arrayOf("threads")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfClientId: Int = getColumnIndexOrThrow(_stmt, "client_id")
        val _columnIndexOfContextStartMsgId: Int = getColumnIndexOrThrow(_stmt, "context_start_msg_id")
        val _columnIndexOfRollingSummary: Int = getColumnIndexOrThrow(_stmt, "rolling_summary")
        val _columnIndexOfSummaryVersion: Int = getColumnIndexOrThrow(_stmt, "summary_version")
        val _columnIndexOfLastExtractedMsgId: Int = getColumnIndexOrThrow(_stmt, "last_extracted_msg_id")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updated_at")
        val _result: MutableList<ThreadEntity> = mutableListOf<ThreadEntity>()
        // Each row becomes one entity, appended in the order SQLite returns them, which keeps the
        // updated_at DESC ordering.
        while (_stmt.step()) {
          val _item: ThreadEntity
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpClientId: Long?
          if (_stmt.isNull(_columnIndexOfClientId)) {
            _tmpClientId = null
          } else {
            _tmpClientId = _stmt.getLong(_columnIndexOfClientId)
          }
          val _tmpContextStartMsgId: Long
          _tmpContextStartMsgId = _stmt.getLong(_columnIndexOfContextStartMsgId)
          val _tmpRollingSummary: String
          _tmpRollingSummary = _stmt.getText(_columnIndexOfRollingSummary)
          val _tmpSummaryVersion: Long
          _tmpSummaryVersion = _stmt.getLong(_columnIndexOfSummaryVersion)
          val _tmpLastExtractedMsgId: Long
          _tmpLastExtractedMsgId = _stmt.getLong(_columnIndexOfLastExtractedMsgId)
          val _tmpUpdatedAt: Long
          _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
          _item = ThreadEntity(
            id = _tmpId,
            clientId = _tmpClientId,
            contextStartMsgId = _tmpContextStartMsgId,
            rollingSummary = _tmpRollingSummary,
            summaryVersion = _tmpSummaryVersion,
            lastExtractedMsgId = _tmpLastExtractedMsgId,
            updatedAt = _tmpUpdatedAt,
          )
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Compare-and-set for compaction. The row changes only if its summary_version still equals
   * expectedSummaryVersion and cutoffMsgId lies strictly past the current context_start_msg_id.
   * For example, with version 4 and start 100, a call with expected 4 and cutoff 150 sets the
   * start to 150 and the version to 5 and returns 1. A second call that still expects 4, or any
   * cutoff of 100 or less, returns 0. An unknown threadId also returns 0.
   */
  public override suspend fun commitCompactionCas(
    threadId: Long,
    expectedSummaryVersion: Long,
    cutoffMsgId: Long,
    rollingSummary: String,
    updatedAt: Long,
  ): Int {
    // trimMargin strips everything up to each `|`, leaving plain SQL whose placeholders are
    // numbered 1 to 6 in textual order.
    val _sql: String = """
        |
        |        UPDATE threads
        |        SET context_start_msg_id = ?,
        |            rolling_summary = ?,
        |            summary_version = summary_version + 1,
        |            updated_at = ?
        |        WHERE id = ?
        |          AND summary_version = ?
        |          AND context_start_msg_id < ?
        |        
        """.trimMargin()
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // cutoffMsgId is bound twice: at 1 as the new context start and at 6 in the guard. The
        // indices must follow the order of the `?` marks in the SQL text.
        _stmt.bindLong(_argIndex, cutoffMsgId)
        _argIndex = 2
        _stmt.bindText(_argIndex, rollingSummary)
        _argIndex = 3
        _stmt.bindLong(_argIndex, updatedAt)
        _argIndex = 4
        _stmt.bindLong(_argIndex, threadId)
        _argIndex = 5
        _stmt.bindLong(_argIndex, expectedSummaryVersion)
        _argIndex = 6
        _stmt.bindLong(_argIndex, cutoffMsgId)
        // step() runs the UPDATE. getTotalChangedRows then reads SQLite's change count for the
        // same connection, so 1 means the swap succeeded and 0 means a guard failed.
        _stmt.step()
        getTotalChangedRows(_connection)
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Compare-and-set for the extraction cursor. The row changes only if last_extracted_msg_id
   * equals expectedLastExtractedMsgId and the new value is strictly larger. For example, with a
   * cursor of 40, expected 40 and new 60 returns 1, while a new value of 40 or 30, or a stale
   * expected 35, returns 0 and leaves the row unchanged.
   */
  public override suspend fun advanceExtractionCursorCas(
    threadId: Long,
    expectedLastExtractedMsgId: Long,
    newLastExtractedMsgId: Long,
    updatedAt: Long,
  ): Int {
    val _sql: String = """
        |
        |        UPDATE threads
        |        SET last_extracted_msg_id = ?,
        |            updated_at = ?
        |        WHERE id = ?
        |          AND last_extracted_msg_id = ?
        |          AND last_extracted_msg_id < ?
        |        
        """.trimMargin()
    // Runs inside a write transaction, like the other updates.
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // newLastExtractedMsgId fills both position 1, the assigned value, and position 5, the
        // forward-only guard.
        _stmt.bindLong(_argIndex, newLastExtractedMsgId)
        _argIndex = 2
        _stmt.bindLong(_argIndex, updatedAt)
        _argIndex = 3
        _stmt.bindLong(_argIndex, threadId)
        _argIndex = 4
        _stmt.bindLong(_argIndex, expectedLastExtractedMsgId)
        _argIndex = 5
        _stmt.bindLong(_argIndex, newLastExtractedMsgId)
        _stmt.step()
        // Returns the number of rows changed by this UPDATE on this connection: 1 on success, 0
        // otherwise.
        getTotalChangedRows(_connection)
      } finally {
        _stmt.close()
      }
    }
  }

  public companion object {
    /**
     * Returns an empty list because every mapped column is read as Long or String directly, with
     * no type converter involved.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
