package com.quatadex.agent.data.db.dao

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.getTotalChangedRows
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import com.quatadex.agent.`data`.db.entity.FactConflictEntity
import javax.`annotation`.processing.Generated
import kotlinx.coroutines.flow.Flow
import kotlin.reflect.KClass

@Generated(value = ["androidx.room.RoomProcessor"])
@Suppress(names = ["UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION", "REMOVAL"])
public class FactConflictDao_Impl(
  __db: RoomDatabase,
) : FactConflictDao {
  private val __db: RoomDatabase

  private val __insertAdapterOfFactConflictEntity: EntityInsertAdapter<FactConflictEntity>
  init {
    this.__db = __db
    this.__insertAdapterOfFactConflictEntity = object : EntityInsertAdapter<FactConflictEntity>() {
      protected override fun createQuery(): String = "INSERT OR ABORT INTO `fact_conflicts` (`id`,`client_id`,`fact_key`,`proposed_value`,`confidence`,`source_ref`,`status`,`created_at`) VALUES (nullif(?, 0),?,?,?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: FactConflictEntity) {
        statement.bindLong(1, entity.id)
        statement.bindLong(2, entity.clientId)
        statement.bindText(3, entity.factKey)
        statement.bindText(4, entity.proposedValue)
        statement.bindText(5, entity.confidence)
        val _tmpSourceRef: String? = entity.sourceRef
        if (_tmpSourceRef == null) {
          statement.bindNull(6)
        } else {
          statement.bindText(6, _tmpSourceRef)
        }
        statement.bindText(7, entity.status)
        statement.bindLong(8, entity.createdAt)
      }
    }
  }

  public override suspend fun insert(conflict: FactConflictEntity): Long = performSuspending(__db,
      false, true) { _connection ->
    __insertAdapterOfFactConflictEntity.insertAndReturnId(_connection, conflict)
  }

  public override suspend fun getById(id: Long): FactConflictEntity? {
    val _sql: String = "SELECT * FROM fact_conflicts WHERE id = ? LIMIT 1"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, id)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfClientId: Int = getColumnIndexOrThrow(_stmt, "client_id")
        val _columnIndexOfFactKey: Int = getColumnIndexOrThrow(_stmt, "fact_key")
        val _columnIndexOfProposedValue: Int = getColumnIndexOrThrow(_stmt, "proposed_value")
        val _columnIndexOfConfidence: Int = getColumnIndexOrThrow(_stmt, "confidence")
        val _columnIndexOfSourceRef: Int = getColumnIndexOrThrow(_stmt, "source_ref")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "created_at")
        val _result: FactConflictEntity?
        if (_stmt.step()) {
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpClientId: Long
          _tmpClientId = _stmt.getLong(_columnIndexOfClientId)
          val _tmpFactKey: String
          _tmpFactKey = _stmt.getText(_columnIndexOfFactKey)
          val _tmpProposedValue: String
          _tmpProposedValue = _stmt.getText(_columnIndexOfProposedValue)
          val _tmpConfidence: String
          _tmpConfidence = _stmt.getText(_columnIndexOfConfidence)
          val _tmpSourceRef: String?
          if (_stmt.isNull(_columnIndexOfSourceRef)) {
            _tmpSourceRef = null
          } else {
            _tmpSourceRef = _stmt.getText(_columnIndexOfSourceRef)
          }
          val _tmpStatus: String
          _tmpStatus = _stmt.getText(_columnIndexOfStatus)
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          _result = FactConflictEntity(_tmpId,_tmpClientId,_tmpFactKey,_tmpProposedValue,_tmpConfidence,_tmpSourceRef,_tmpStatus,_tmpCreatedAt)
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override fun observeOpenByClient(clientId: Long): Flow<List<FactConflictEntity>> {
    val _sql: String = "SELECT * FROM fact_conflicts WHERE client_id = ? AND status = 'open' ORDER BY created_at DESC"
    return createFlow(__db, false, arrayOf("fact_conflicts")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, clientId)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfClientId: Int = getColumnIndexOrThrow(_stmt, "client_id")
        val _columnIndexOfFactKey: Int = getColumnIndexOrThrow(_stmt, "fact_key")
        val _columnIndexOfProposedValue: Int = getColumnIndexOrThrow(_stmt, "proposed_value")
        val _columnIndexOfConfidence: Int = getColumnIndexOrThrow(_stmt, "confidence")
        val _columnIndexOfSourceRef: Int = getColumnIndexOrThrow(_stmt, "source_ref")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "created_at")
        val _result: MutableList<FactConflictEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: FactConflictEntity
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpClientId: Long
          _tmpClientId = _stmt.getLong(_columnIndexOfClientId)
          val _tmpFactKey: String
          _tmpFactKey = _stmt.getText(_columnIndexOfFactKey)
          val _tmpProposedValue: String
          _tmpProposedValue = _stmt.getText(_columnIndexOfProposedValue)
          val _tmpConfidence: String
          _tmpConfidence = _stmt.getText(_columnIndexOfConfidence)
          val _tmpSourceRef: String?
          if (_stmt.isNull(_columnIndexOfSourceRef)) {
            _tmpSourceRef = null
          } else {
            _tmpSourceRef = _stmt.getText(_columnIndexOfSourceRef)
          }
          val _tmpStatus: String
          _tmpStatus = _stmt.getText(_columnIndexOfStatus)
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          _item =
              FactConflictEntity(_tmpId,_tmpClientId,_tmpFactKey,_tmpProposedValue,_tmpConfidence,_tmpSourceRef,_tmpStatus,_tmpCreatedAt)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun listOpenByClient(clientId: Long): List<FactConflictEntity> {
    val _sql: String = "SELECT * FROM fact_conflicts WHERE client_id = ? AND status = 'open' ORDER BY created_at DESC"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, clientId)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfClientId: Int = getColumnIndexOrThrow(_stmt, "client_id")
        val _columnIndexOfFactKey: Int = getColumnIndexOrThrow(_stmt, "fact_key")
        val _columnIndexOfProposedValue: Int = getColumnIndexOrThrow(_stmt, "proposed_value")
        val _columnIndexOfConfidence: Int = getColumnIndexOrThrow(_stmt, "confidence")
        val _columnIndexOfSourceRef: Int = getColumnIndexOrThrow(_stmt, "source_ref")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "created_at")
        val _result: MutableList<FactConflictEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: FactConflictEntity
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpClientId: Long
          _tmpClientId = _stmt.getLong(_columnIndexOfClientId)
          val _tmpFactKey: String
          _tmpFactKey = _stmt.getText(_columnIndexOfFactKey)
          val _tmpProposedValue: String
          _tmpProposedValue = _stmt.getText(_columnIndexOfProposedValue)
          val _tmpConfidence: String
          _tmpConfidence = _stmt.getText(_columnIndexOfConfidence)
          val _tmpSourceRef: String?
          if (_stmt.isNull(_columnIndexOfSourceRef)) {
            _tmpSourceRef = null
          } else {
            _tmpSourceRef = _stmt.getText(_columnIndexOfSourceRef)
          }
          val _tmpStatus: String
          _tmpStatus = _stmt.getText(_columnIndexOfStatus)
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          _item =
              FactConflictEntity(_tmpId,_tmpClientId,_tmpFactKey,_tmpProposedValue,_tmpConfidence,_tmpSourceRef,_tmpStatus,_tmpCreatedAt)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun updateStatus(id: Long, status: String): Int {
    val _sql: String = "UPDATE fact_conflicts SET status = ? WHERE id = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, status)
        _argIndex = 2
        _stmt.bindLong(_argIndex, id)
        _stmt.step()
        getTotalChangedRows(_connection)
      } finally {
        _stmt.close()
      }
    }
  }

  public companion object {
    public val requiredConverters: List<KClass<*>>
      get() = emptyList()
  }
}
