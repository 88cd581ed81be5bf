/*
 * Implements UsageDailyDao on Room for the usage_daily table, which holds one date, kind, count
 * and tokens per row. Two insert adapters write the same four columns: one skips a conflicting
 * row, the other replaces it. get and observeByDate both read rows back by column name into
 * UsageDailyEntity. incrementExisting adds deltas to a matching row and reports how many rows
 * changed. addUsage runs the interface's own default body inside one suspending transaction, so
 * the database calls made from it commit or roll back together.
 */
package com.quatadex.agent.data.db.dao

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.getTotalChangedRows
import androidx.room.util.performInTransactionSuspending
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import com.quatadex.agent.data.db.entity.UsageDailyEntity
import kotlinx.coroutines.flow.Flow
import kotlin.reflect.KClass

public class UsageDailyDao_Impl(
  __db: RoomDatabase,
) : UsageDailyDao {
  private val __db: RoomDatabase

  /**
   * Backs insertIgnore: when the insert hits a table constraint, the row is skipped and the stored
   * values stay as they were.
   */
  private val __insertAdapterOfUsageDailyEntity_ignore: EntityInsertAdapter<UsageDailyEntity>

  /**
   * Backs upsert: on a conflict, SQLite deletes the existing row and inserts this one, so stored
   * count and tokens are overwritten, not summed.
   */
  private val __insertAdapterOfUsageDailyEntity: EntityInsertAdapter<UsageDailyEntity>
  init {
    this.__db = __db
    this.__insertAdapterOfUsageDailyEntity_ignore = object : EntityInsertAdapter<UsageDailyEntity>() {
      protected override fun createQuery(): String = "INSERT OR IGNORE INTO `usage_daily` (`date`,`kind`,`count`,`tokens`) VALUES (?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: UsageDailyEntity) {
        statement.bindText(1, entity.date)
        statement.bindText(2, entity.kind)
        // count is an Int in the entity but is stored as a SQLite integer; get and observeByDate
        // narrow it back with toInt.
        statement.bindLong(3, entity.count.toLong())
        statement.bindLong(4, entity.tokens)
      }
    }
    this.__insertAdapterOfUsageDailyEntity = object : EntityInsertAdapter<UsageDailyEntity>() {
      protected override fun createQuery(): String = "INSERT OR REPLACE INTO `usage_daily` (`date`,`kind`,`count`,`tokens`) VALUES (?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: UsageDailyEntity) {
        statement.bindText(1, entity.date)
        statement.bindText(2, entity.kind)
        statement.bindLong(3, entity.count.toLong())
        statement.bindLong(4, entity.tokens)
      }
    }
  }

  /**
   * The flags run the write on a writable connection inside a transaction. The result is the new
   * rowid, or -1 when the conflict made the insert a no-op.
   */
  public override suspend fun insertIgnore(entry: UsageDailyEntity): Long = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfUsageDailyEntity_ignore.insertAndReturnId(_connection, entry)
  }

  public override suspend fun upsert(entry: UsageDailyEntity): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfUsageDailyEntity.insert(_connection, entry)
  }

  /**
   * The super call reaches the default addUsage in UsageDailyDao. Running it through
   * performInTransactionSuspending makes its reads and writes atomic against other writers of
   * usage_daily.
   */
  public override suspend fun addUsage(
    date: String,
    kind: String,
    deltaCount: Int,
    deltaTokens: Long,
  ): Unit = performInTransactionSuspending(__db) {
    super@UsageDailyDao_Impl.addUsage(date, kind, deltaCount, deltaTokens)
  }

  /**
   * Returns null when no row matches the date and kind. LIMIT 1 stops after the first match.
   */
  public override suspend fun get(date: String, kind: String): UsageDailyEntity? {
    val _sql: String = "SELECT * FROM usage_daily WHERE date = ? AND kind = ? LIMIT 1"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, date)
        _argIndex = 2
        _stmt.bindText(_argIndex, kind)
        // Columns are found by name rather than by position, so the mapping does not depend on the
        // column order of SELECT *. A missing column throws.
        val _columnIndexOfDate: Int = getColumnIndexOrThrow(_stmt, "date")
        val _columnIndexOfKind: Int = getColumnIndexOrThrow(_stmt, "kind")
        val _columnIndexOfCount: Int = getColumnIndexOrThrow(_stmt, "count")
        val _columnIndexOfTokens: Int = getColumnIndexOrThrow(_stmt, "tokens")
        val _result: UsageDailyEntity?
        if (_stmt.step()) {
          val _tmpDate: String
          _tmpDate = _stmt.getText(_columnIndexOfDate)
          val _tmpKind: String
          _tmpKind = _stmt.getText(_columnIndexOfKind)
          val _tmpCount: Int
          _tmpCount = _stmt.getLong(_columnIndexOfCount).toInt()
          val _tmpTokens: Long
          _tmpTokens = _stmt.getLong(_columnIndexOfTokens)
          _result = UsageDailyEntity(_tmpDate,_tmpKind,_tmpCount,_tmpTokens)
        } else {
          _result = null
        }
        return@performSuspending _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * The Flow reruns the query each time usage_daily is invalidated and emits the whole list,
   * sorted by kind. A date with no rows gives an empty list.
   */
  public override fun observeByDate(date: String): Flow<List<UsageDailyEntity>> {
    val _sql: String = "SELECT * FROM usage_daily WHERE date = ? ORDER BY kind ASC"
    // false means the query is not wrapped in a transaction. The table array names what
    // invalidation the Flow listens for.
    return createFlow(__db, false, arrayOf("usage_daily")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, date)
        val _columnIndexOfDate: Int = getColumnIndexOrThrow(_stmt, "date")
        val _columnIndexOfKind: Int = getColumnIndexOrThrow(_stmt, "kind")
        val _columnIndexOfCount: Int = getColumnIndexOrThrow(_stmt, "count")
        val _columnIndexOfTokens: Int = getColumnIndexOrThrow(_stmt, "tokens")
        val _result: MutableList<UsageDailyEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: UsageDailyEntity
          val _tmpDate: String
          _tmpDate = _stmt.getText(_columnIndexOfDate)
          val _tmpKind: String
          _tmpKind = _stmt.getText(_columnIndexOfKind)
          val _tmpCount: Int
          _tmpCount = _stmt.getLong(_columnIndexOfCount).toInt()
          val _tmpTokens: Long
          _tmpTokens = _stmt.getLong(_columnIndexOfTokens)
          _item = UsageDailyEntity(_tmpDate,_tmpKind,_tmpCount,_tmpTokens)
          _result.add(_item)
        }
        return@createFlow _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Adds to an existing row only and never creates one. For a stored count of 3 and tokens of 100,
   * deltaCount 2 and deltaTokens 50 leave 5 and 150, and the method returns 1. With no matching
   * row, it returns 0.
   */
  public override suspend fun incrementExisting(
    date: String,
    kind: String,
    deltaCount: Int,
    deltaTokens: Long,
  ): Int = performSuspending(__db, false, true) { _connection ->
    val _sql: String = """
        |
        |        UPDATE usage_daily
        |        SET count = count + ?,
        |            tokens = tokens + ?
        |        WHERE date = ? AND kind = ?
        |        
        """.trimMargin()
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      var _argIndex: Int = 1
      _stmt.bindLong(_argIndex, deltaCount.toLong())
      _argIndex = 2
      _stmt.bindLong(_argIndex, deltaTokens)
      _argIndex = 3
      _stmt.bindText(_argIndex, date)
      _argIndex = 4
      _stmt.bindText(_argIndex, kind)
      _stmt.step()
      // Reads the number of rows changed by the UPDATE just stepped on this connection. That
      // number becomes the method's result.
      getTotalChangedRows(_connection)
    } finally {
      _stmt.close()
    }
  }

  /**
   * No type converters are needed, since every column maps directly to text or an integer.
   */
  public companion object {
    public val requiredConverters: List<KClass<*>>
      get() = emptyList()
  }
}
