package com.quatadex.agent.data.db.dao

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.getTotalChangedRows
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import com.quatadex.agent.data.db.entity.QuoteEntity
import javax.annotation.processing.Generated
import kotlin.reflect.KClass
import kotlinx.coroutines.flow.Flow

@Generated(value = ["androidx.room.RoomProcessor"])
@Suppress(names = ["UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION", "REMOVAL"])
public class QuoteDao_Impl(
  __db: RoomDatabase,
) : QuoteDao {
  private val __db: RoomDatabase

  private val __insertAdapterOfQuoteEntity: EntityInsertAdapter<QuoteEntity>
  init {
    this.__db = __db
    this.__insertAdapterOfQuoteEntity = object : EntityInsertAdapter<QuoteEntity>() {
      protected override fun createQuery(): String = "INSERT OR ABORT INTO `quotes` (`id`,`client_id`,`items_json`,`formula_version`,`total_decimal`,`sent_to_client`,`created_at`) VALUES (nullif(?, 0),?,?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: QuoteEntity) {
        statement.bindLong(1, entity.id)
        statement.bindLong(2, entity.clientId)
        statement.bindText(3, entity.itemsJson)
        statement.bindText(4, entity.formulaVersion)
        statement.bindText(5, entity.totalDecimal)
        // Booleans are stored as 0 or 1.
        val _tmp: Int = if (entity.sentToClient) 1 else 0
        statement.bindLong(6, _tmp.toLong())
        statement.bindLong(7, entity.createdAt)
      }
    }
  }

  public override suspend fun insert(quote: QuoteEntity): Long = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfQuoteEntity.insertAndReturnId(_connection, quote)
  }

  public override suspend fun getById(id: Long): QuoteEntity? {
    val _sql: String = "SELECT * FROM quotes WHERE id = ? LIMIT 1"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        _stmt.bindLong(1, id)
        __readQuotes(_stmt).firstOrNull()
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun getForClient(id: Long, clientId: Long): QuoteEntity? {
    val _sql: String = "SELECT * FROM quotes WHERE id = ? AND client_id = ? LIMIT 1"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        _stmt.bindLong(1, id)
        _stmt.bindLong(2, clientId)
        __readQuotes(_stmt).firstOrNull()
      } finally {
        _stmt.close()
      }
    }
  }

  public override fun observeByClient(clientId: Long): Flow<List<QuoteEntity>> {
    val _sql: String = "SELECT * FROM quotes WHERE client_id = ? ORDER BY created_at DESC, id DESC"
    return createFlow(__db, false, arrayOf("quotes")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        _stmt.bindLong(1, clientId)
        __readQuotes(_stmt)
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun listByClient(clientId: Long): List<QuoteEntity> {
    val _sql: String = "SELECT * FROM quotes WHERE client_id = ? ORDER BY created_at DESC, id DESC"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        _stmt.bindLong(1, clientId)
        __readQuotes(_stmt)
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun markSentToClient(id: Long): Int {
    val _sql: String = "UPDATE quotes SET sent_to_client = ? WHERE id = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        _stmt.bindLong(1, 1L)
        _stmt.bindLong(2, id)
        _stmt.step()
        getTotalChangedRows(_connection)
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Maps every remaining row of a `SELECT * FROM quotes` statement, in order.
   */
  private fun __readQuotes(_stmt: SQLiteStatement): MutableList<QuoteEntity> {
    val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
    val _columnIndexOfClientId: Int = getColumnIndexOrThrow(_stmt, "client_id")
    val _columnIndexOfItemsJson: Int = getColumnIndexOrThrow(_stmt, "items_json")
    val _columnIndexOfFormulaVersion: Int = getColumnIndexOrThrow(_stmt, "formula_version")
    val _columnIndexOfTotalDecimal: Int = getColumnIndexOrThrow(_stmt, "total_decimal")
    val _columnIndexOfSentToClient: Int = getColumnIndexOrThrow(_stmt, "sent_to_client")
    val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "created_at")
    val _result: MutableList<QuoteEntity> = mutableListOf()
    while (_stmt.step()) {
      _result.add(QuoteEntity(
        id = _stmt.getLong(_columnIndexOfId),
        clientId = _stmt.getLong(_columnIndexOfClientId),
        itemsJson = _stmt.getText(_columnIndexOfItemsJson),
        formulaVersion = _stmt.getText(_columnIndexOfFormulaVersion),
        totalDecimal = _stmt.getText(_columnIndexOfTotalDecimal),
        sentToClient = _stmt.getLong(_columnIndexOfSentToClient).toInt() != 0,
        createdAt = _stmt.getLong(_columnIndexOfCreatedAt),
      ))
    }
    return _result
  }

  public companion object {
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
