/*
 * Implements ClientFactDao against a RoomDatabase. Upsert goes through a reusable insert adapter.
 * Every other method prepares its SQL on a connection from performSuspending (or createFlow for
 * the live query), binds arguments by 1-based position, steps, and closes the statement in a
 * finally block. Rows become ClientFactEntity by looking up each column's index by name, and
 * nullable columns are read only after an isNull check. The suspend reads run read-only outside a
 * transaction; writes run inside one and take their changed-row count from the same connection.
 */
package com.quatadex.agent.data.db.dao

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.getTotalChangedRows
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import com.quatadex.agent.`data`.db.entity.ClientFactEntity
import kotlinx.coroutines.flow.Flow
import kotlin.reflect.KClass

@Suppress("CAST_NEVER_SUCCEEDS", "UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION",
    "REMOVAL", "UNUSED_PARAMETER")
/**
 * Takes the database whose connections every method uses; the insert adapter is built once in init
 * and reused by each upsert.
 */
public class ClientFactDao_Impl(
  __db: RoomDatabase,
) : ClientFactDao {
  private val __db: RoomDatabase

  /**
   * Holds the INSERT OR REPLACE statement and the mapping of an entity's nine fields onto its
   * placeholders.
   */
  private val __insertAdapterOfClientFactEntity: EntityInsertAdapter<ClientFactEntity>
  init {
    this.__db = __db
    this.__insertAdapterOfClientFactEntity = object : EntityInsertAdapter<ClientFactEntity>() {
      // The column list order fixes the placeholder positions that bind uses: client_id is 1 and
      // updated_at is 9.
      protected override fun createQuery(): String =
          "INSERT OR REPLACE INTO `client_facts` (`client_id`,`fact_key`,`value_text`,`value_decimal`,`unit`,`confidence`,`source_ref`,`version`,`updated_at`) VALUES (?,?,?,?,?,?,?,?,?)"

      // Nullable fields are bound with bindNull when null, because bindText takes a non-null
      // String; required fields are bound directly.
      protected override fun bind(statement: SQLiteStatement, entity: ClientFactEntity) {
        statement.bindLong(1, entity.clientId)
        statement.bindText(2, entity.factKey)
        statement.bindText(3, entity.valueText)
        val _tmpValueDecimal: String? = entity.valueDecimal
        if (_tmpValueDecimal == null) {
          statement.bindNull(4)
        } else {
          statement.bindText(4, _tmpValueDecimal)
        }
        val _tmpUnit: String? = entity.unit
        if (_tmpUnit == null) {
          statement.bindNull(5)
        } else {
          statement.bindText(5, _tmpUnit)
        }
        statement.bindText(6, entity.confidence)
        val _tmpSourceRef: String? = entity.sourceRef
        if (_tmpSourceRef == null) {
          statement.bindNull(7)
        } else {
          statement.bindText(7, _tmpSourceRef)
        }
        // version is written exactly as the entity holds it, so a replace can lower or reset the
        // stored version.
        statement.bindLong(8, entity.version)
        statement.bindLong(9, entity.updatedAt)
      }
    }
  }

  /**
   * Runs the adapter's insert as a write inside a transaction. With REPLACE, a row clashing on the
   * table's key is deleted first, and nothing is returned.
   */
  public override suspend fun upsert(fact: ClientFactEntity): Unit = performSuspending(__db, false,
      true) { _connection ->
    __insertAdapterOfClientFactEntity.insert(_connection, fact)
  }

  /**
   * Read-only and outside a transaction; returns the first matching row, or null when step finds
   * none.
   */
  public override suspend fun `get`(clientId: Long, factKey: String): ClientFactEntity? {
    val _sql: String = "SELECT * FROM client_facts WHERE client_id = ? AND fact_key = ? LIMIT 1"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      // The finally closes the prepared statement whether mapping succeeds or throws, including
      // when a column lookup fails.
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, clientId)
        _argIndex = 2
        _stmt.bindText(_argIndex, factKey)
        // Column positions are looked up by name, so the mapping does not depend on the column
        // order of SELECT *. A missing column throws rather than reading the wrong value.
        val _columnIndexOfClientId: Int = getColumnIndexOrThrow(_stmt, "client_id")
        val _columnIndexOfFactKey: Int = getColumnIndexOrThrow(_stmt, "fact_key")
        val _columnIndexOfValueText: Int = getColumnIndexOrThrow(_stmt, "value_text")
        val _columnIndexOfValueDecimal: Int = getColumnIndexOrThrow(_stmt, "value_decimal")
        val _columnIndexOfUnit: Int = getColumnIndexOrThrow(_stmt, "unit")
        val _columnIndexOfConfidence: Int = getColumnIndexOrThrow(_stmt, "confidence")
        val _columnIndexOfSourceRef: Int = getColumnIndexOrThrow(_stmt, "source_ref")
        val _columnIndexOfVersion: Int = getColumnIndexOrThrow(_stmt, "version")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updated_at")
        // step returns true only when a row is available; with LIMIT 1 at most one row is read.
        val _result: ClientFactEntity?
        if (_stmt.step()) {
          val _tmpClientId: Long
          _tmpClientId = _stmt.getLong(_columnIndexOfClientId)
          val _tmpFactKey: String
          _tmpFactKey = _stmt.getText(_columnIndexOfFactKey)
          val _tmpValueText: String
          _tmpValueText = _stmt.getText(_columnIndexOfValueText)
          // value_decimal, unit and source_ref are nullable, so each is checked with isNull before
          // getText.
          val _tmpValueDecimal: String?
          if (_stmt.isNull(_columnIndexOfValueDecimal)) {
            _tmpValueDecimal = null
          } else {
            _tmpValueDecimal = _stmt.getText(_columnIndexOfValueDecimal)
          }
          val _tmpUnit: String?
          if (_stmt.isNull(_columnIndexOfUnit)) {
            _tmpUnit = null
          } else {
            _tmpUnit = _stmt.getText(_columnIndexOfUnit)
          }
          val _tmpConfidence: String
          _tmpConfidence = _stmt.getText(_columnIndexOfConfidence)
          val _tmpSourceRef: String?
          if (_stmt.isNull(_columnIndexOfSourceRef)) {
            _tmpSourceRef = null
          } else {
            _tmpSourceRef = _stmt.getText(_columnIndexOfSourceRef)
          }
          val _tmpVersion: Long
          _tmpVersion = _stmt.getLong(_columnIndexOfVersion)
          val _tmpUpdatedAt: Long
          _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
          // Arguments are positional, so they must follow ClientFactEntity's constructor order.
          _result = ClientFactEntity(_tmpClientId,_tmpFactKey,_tmpValueText,_tmpValueDecimal,_tmpUnit,_tmpConfidence,_tmpSourceRef,_tmpVersion,_tmpUpdatedAt)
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
   * Same mapping as get, but it reads every matching row; a client with no facts gives an empty
   * list.
   */
  public override suspend fun listByClient(clientId: Long): List<ClientFactEntity> {
    val _sql: String = "SELECT * FROM client_facts WHERE client_id = ? ORDER BY fact_key ASC"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, clientId)
        val _columnIndexOfClientId: Int = getColumnIndexOrThrow(_stmt, "client_id")
        val _columnIndexOfFactKey: Int = getColumnIndexOrThrow(_stmt, "fact_key")
        val _columnIndexOfValueText: Int = getColumnIndexOrThrow(_stmt, "value_text")
        val _columnIndexOfValueDecimal: Int = getColumnIndexOrThrow(_stmt, "value_decimal")
        val _columnIndexOfUnit: Int = getColumnIndexOrThrow(_stmt, "unit")
        val _columnIndexOfConfidence: Int = getColumnIndexOrThrow(_stmt, "confidence")
        val _columnIndexOfSourceRef: Int = getColumnIndexOrThrow(_stmt, "source_ref")
        val _columnIndexOfVersion: Int = getColumnIndexOrThrow(_stmt, "version")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updated_at")
        val _result: MutableList<ClientFactEntity> = mutableListOf()
        // Each step advances to the next row in fact_key order, and the loop ends when step
        // returns false.
        while (_stmt.step()) {
          val _item: ClientFactEntity
          val _tmpClientId: Long
          _tmpClientId = _stmt.getLong(_columnIndexOfClientId)
          val _tmpFactKey: String
          _tmpFactKey = _stmt.getText(_columnIndexOfFactKey)
          val _tmpValueText: String
          _tmpValueText = _stmt.getText(_columnIndexOfValueText)
          val _tmpValueDecimal: String?
          if (_stmt.isNull(_columnIndexOfValueDecimal)) {
            _tmpValueDecimal = null
          } else {
            _tmpValueDecimal = _stmt.getText(_columnIndexOfValueDecimal)
          }
          val _tmpUnit: String?
          if (_stmt.isNull(_columnIndexOfUnit)) {
            _tmpUnit = null
          } else {
            _tmpUnit = _stmt.getText(_columnIndexOfUnit)
          }
          val _tmpConfidence: String
          _tmpConfidence = _stmt.getText(_columnIndexOfConfidence)
          val _tmpSourceRef: String?
          if (_stmt.isNull(_columnIndexOfSourceRef)) {
            _tmpSourceRef = null
          } else {
            _tmpSourceRef = _stmt.getText(_columnIndexOfSourceRef)
          }
          val _tmpVersion: Long
          _tmpVersion = _stmt.getLong(_columnIndexOfVersion)
          val _tmpUpdatedAt: Long
          _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
          _item = ClientFactEntity(_tmpClientId,_tmpFactKey,_tmpValueText,_tmpValueDecimal,_tmpUnit,_tmpConfidence,_tmpSourceRef,_tmpVersion,_tmpUpdatedAt)
          _result.add(_item)
        }
        return@performSuspending _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * The Flow runs this query when collected and again whenever client_facts is written, emitting
   * the whole list each time. The false argument keeps each run outside a transaction.
   */
  public override fun observeByClient(clientId: Long): Flow<List<ClientFactEntity>> {
    val _sql: String = "SELECT * FROM client_facts WHERE client_id = ? ORDER BY fact_key ASC"
    return createFlow(__db, false, arrayOf("client_facts")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, clientId)
        val _columnIndexOfClientId: Int = getColumnIndexOrThrow(_stmt, "client_id")
        val _columnIndexOfFactKey: Int = getColumnIndexOrThrow(_stmt, "fact_key")
        val _columnIndexOfValueText: Int = getColumnIndexOrThrow(_stmt, "value_text")
        val _columnIndexOfValueDecimal: Int = getColumnIndexOrThrow(_stmt, "value_decimal")
        val _columnIndexOfUnit: Int = getColumnIndexOrThrow(_stmt, "unit")
        val _columnIndexOfConfidence: Int = getColumnIndexOrThrow(_stmt, "confidence")
        val _columnIndexOfSourceRef: Int = getColumnIndexOrThrow(_stmt, "source_ref")
        val _columnIndexOfVersion: Int = getColumnIndexOrThrow(_stmt, "version")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updated_at")
        val _result: MutableList<ClientFactEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: ClientFactEntity
          val _tmpClientId: Long
          _tmpClientId = _stmt.getLong(_columnIndexOfClientId)
          val _tmpFactKey: String
          _tmpFactKey = _stmt.getText(_columnIndexOfFactKey)
          val _tmpValueText: String
          _tmpValueText = _stmt.getText(_columnIndexOfValueText)
          val _tmpValueDecimal: String?
          if (_stmt.isNull(_columnIndexOfValueDecimal)) {
            _tmpValueDecimal = null
          } else {
            _tmpValueDecimal = _stmt.getText(_columnIndexOfValueDecimal)
          }
          val _tmpUnit: String?
          if (_stmt.isNull(_columnIndexOfUnit)) {
            _tmpUnit = null
          } else {
            _tmpUnit = _stmt.getText(_columnIndexOfUnit)
          }
          val _tmpConfidence: String
          _tmpConfidence = _stmt.getText(_columnIndexOfConfidence)
          val _tmpSourceRef: String?
          if (_stmt.isNull(_columnIndexOfSourceRef)) {
            _tmpSourceRef = null
          } else {
            _tmpSourceRef = _stmt.getText(_columnIndexOfSourceRef)
          }
          val _tmpVersion: Long
          _tmpVersion = _stmt.getLong(_columnIndexOfVersion)
          val _tmpUpdatedAt: Long
          _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
          _item = ClientFactEntity(_tmpClientId,_tmpFactKey,_tmpValueText,_tmpValueDecimal,_tmpUnit,_tmpConfidence,_tmpSourceRef,_tmpVersion,_tmpUpdatedAt)
          _result.add(_item)
        }
        return@createFlow _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Placeholders are bound in the SQL's order, not the parameter order: the six SET values first,
   * then clientId, factKey and expectedVersion for the WHERE clause.
   */
  public override suspend fun updateWithVersionCheck(
    clientId: Long,
    factKey: String,
    expectedVersion: Long,
    valueText: String,
    valueDecimal: String?,
    unit: String?,
    confidence: String,
    sourceRef: String?,
    updatedAt: Long,
  ): Int {
    // trimMargin strips each line's indentation up to the '|' marker and drops the blank first and
    // last lines.
    val _sql: String = """
        |
        |        UPDATE client_facts
        |        SET value_text = ?,
        |            value_decimal = ?,
        |            unit = ?,
        |            confidence = ?,
        |            source_ref = ?,
        |            version = version + 1,
        |            updated_at = ?
        |        WHERE client_id = ?
        |          AND fact_key = ?
        |          AND version = ?
        |        
        """.trimMargin()
    // Runs as a write inside a transaction, so the update and the changed-row count come from the
    // same connection with nothing in between.
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, valueText)
        _argIndex = 2
        if (valueDecimal == null) {
          _stmt.bindNull(_argIndex)
        } else {
          _stmt.bindText(_argIndex, valueDecimal)
        }
        _argIndex = 3
        if (unit == null) {
          _stmt.bindNull(_argIndex)
        } else {
          _stmt.bindText(_argIndex, unit)
        }
        _argIndex = 4
        _stmt.bindText(_argIndex, confidence)
        _argIndex = 5
        if (sourceRef == null) {
          _stmt.bindNull(_argIndex)
        } else {
          _stmt.bindText(_argIndex, sourceRef)
        }
        _argIndex = 6
        _stmt.bindLong(_argIndex, updatedAt)
        _argIndex = 7
        _stmt.bindLong(_argIndex, clientId)
        _argIndex = 8
        _stmt.bindText(_argIndex, factKey)
        _argIndex = 9
        // If this no longer equals the stored version, the WHERE clause matches nothing and the
        // update changes no row.
        _stmt.bindLong(_argIndex, expectedVersion)
        _stmt.step()
        // getTotalChangedRows reads how many rows the statement just stepped changed on this
        // connection. That becomes the returned Int, which is 0 on a version mismatch or a missing
        // fact.
        getTotalChangedRows(_connection)
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Removes by client id and fact key and returns the removed row count, read the same way as the
   * update; 0 means nothing matched.
   */
  public override suspend fun delete(clientId: Long, factKey: String): Int {
    val _sql: String = "DELETE FROM client_facts WHERE client_id = ? AND fact_key = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, clientId)
        _argIndex = 2
        _stmt.bindText(_argIndex, factKey)
        _stmt.step()
        getTotalChangedRows(_connection)
      } finally {
        _stmt.close()
      }
    }
  }

  public companion object {
    /**
     * Returns no type converter classes, since every column here binds as Long or String.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
