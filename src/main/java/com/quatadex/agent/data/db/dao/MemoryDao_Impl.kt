package com.quatadex.agent.data.db.dao

import androidx.room.EntityDeleteOrUpdateAdapter
import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.getTotalChangedRows
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement

import com.quatadex.agent.data.db.entity.MemoryItemEntity
import com.quatadex.agent.data.db.entity.MemoryOpEntity

import javax.annotation.processing.Generated

import kotlin.reflect.KClass

import kotlinx.coroutines.flow.Flow

@Generated(value = ["androidx.room.RoomProcessor"])
@Suppress(names = ["UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION", "REMOVAL"])
public class MemoryDao_Impl(
  __db: RoomDatabase,
) : MemoryDao {
  private val __db: RoomDatabase

  private val __insertAdapterOfMemoryItemEntity: EntityInsertAdapter<MemoryItemEntity>

  private val __insertAdapterOfMemoryOpEntity: EntityInsertAdapter<MemoryOpEntity>

  private val __updateAdapterOfMemoryItemEntity: EntityDeleteOrUpdateAdapter<MemoryItemEntity>
  init {
    this.__db = __db
    this.__insertAdapterOfMemoryItemEntity = object : EntityInsertAdapter<MemoryItemEntity>() {
      protected override fun createQuery(): String =
          "INSERT OR ABORT INTO `memory_items` (`id`,`version`,`scope`,`client_id`,`level`,`kind`,`content`,`confidence`,`status`,`superseded_by`,`pinned`,`valid_until`,`source_ref`,`created_at`,`updated_at`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: MemoryItemEntity) {
        statement.bindLong(1, entity.id)
        statement.bindLong(2, entity.version)
        statement.bindText(3, entity.scope)
        val _tmpClientId: Long? = entity.clientId
        if (_tmpClientId == null) {
          statement.bindNull(4)
        } else {
          statement.bindLong(4, _tmpClientId)
        }
        statement.bindLong(5, entity.level.toLong())
        statement.bindText(6, entity.kind)
        statement.bindText(7, entity.content)
        statement.bindText(8, entity.confidence)
        statement.bindText(9, entity.status)
        val _tmpSupersededBy: Long? = entity.supersededBy
        if (_tmpSupersededBy == null) {
          statement.bindNull(10)
        } else {
          statement.bindLong(10, _tmpSupersededBy)
        }
        val _tmp: Int = if (entity.pinned) 1 else 0
        statement.bindLong(11, _tmp.toLong())
        val _tmpValidUntil: Long? = entity.validUntil
        if (_tmpValidUntil == null) {
          statement.bindNull(12)
        } else {
          statement.bindLong(12, _tmpValidUntil)
        }
        val _tmpSourceRef: String? = entity.sourceRef
        if (_tmpSourceRef == null) {
          statement.bindNull(13)
        } else {
          statement.bindText(13, _tmpSourceRef)
        }
        statement.bindLong(14, entity.createdAt)
        statement.bindLong(15, entity.updatedAt)
      }
    }
    this.__insertAdapterOfMemoryOpEntity = object : EntityInsertAdapter<MemoryOpEntity>() {
      protected override fun createQuery(): String =
          "INSERT OR ABORT INTO `memory_ops` (`id`,`batch_id`,`actor`,`action`,`target_table`,`target_id`,`before_json`,`after_json`,`reason`,`undone_at`,`created_at`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: MemoryOpEntity) {
        statement.bindLong(1, entity.id)
        statement.bindText(2, entity.batchId)
        statement.bindText(3, entity.actor)
        statement.bindText(4, entity.action)
        statement.bindText(5, entity.targetTable)
        statement.bindText(6, entity.targetId)
        val _tmpBeforeJson: String? = entity.beforeJson
        if (_tmpBeforeJson == null) {
          statement.bindNull(7)
        } else {
          statement.bindText(7, _tmpBeforeJson)
        }
        val _tmpAfterJson: String? = entity.afterJson
        if (_tmpAfterJson == null) {
          statement.bindNull(8)
        } else {
          statement.bindText(8, _tmpAfterJson)
        }
        statement.bindText(9, entity.reason)
        val _tmpUndoneAt: Long? = entity.undoneAt
        if (_tmpUndoneAt == null) {
          statement.bindNull(10)
        } else {
          statement.bindLong(10, _tmpUndoneAt)
        }
        statement.bindLong(11, entity.createdAt)
      }
    }
    this.__updateAdapterOfMemoryItemEntity = object : EntityDeleteOrUpdateAdapter<MemoryItemEntity>() {
      protected override fun createQuery(): String =
          "UPDATE OR ABORT `memory_items` SET `id` = ?,`version` = ?,`scope` = ?,`client_id` = ?,`level` = ?,`kind` = ?,`content` = ?,`confidence` = ?,`status` = ?,`superseded_by` = ?,`pinned` = ?,`valid_until` = ?,`source_ref` = ?,`created_at` = ?,`updated_at` = ? WHERE `id` = ?"

      protected override fun bind(statement: SQLiteStatement, entity: MemoryItemEntity) {
        statement.bindLong(1, entity.id)
        statement.bindLong(2, entity.version)
        statement.bindText(3, entity.scope)
        val _tmpClientId: Long? = entity.clientId
        if (_tmpClientId == null) {
          statement.bindNull(4)
        } else {
          statement.bindLong(4, _tmpClientId)
        }
        statement.bindLong(5, entity.level.toLong())
        statement.bindText(6, entity.kind)
        statement.bindText(7, entity.content)
        statement.bindText(8, entity.confidence)
        statement.bindText(9, entity.status)
        val _tmpSupersededBy: Long? = entity.supersededBy
        if (_tmpSupersededBy == null) {
          statement.bindNull(10)
        } else {
          statement.bindLong(10, _tmpSupersededBy)
        }
        val _tmp: Int = if (entity.pinned) 1 else 0
        statement.bindLong(11, _tmp.toLong())
        val _tmpValidUntil: Long? = entity.validUntil
        if (_tmpValidUntil == null) {
          statement.bindNull(12)
        } else {
          statement.bindLong(12, _tmpValidUntil)
        }
        val _tmpSourceRef: String? = entity.sourceRef
        if (_tmpSourceRef == null) {
          statement.bindNull(13)
        } else {
          statement.bindText(13, _tmpSourceRef)
        }
        statement.bindLong(14, entity.createdAt)
        statement.bindLong(15, entity.updatedAt)
        statement.bindLong(16, entity.id)
      }
    }
  }

  public override suspend fun insertItem(item: MemoryItemEntity): Long = performSuspending(__db,
      false, true) { _connection ->
    __insertAdapterOfMemoryItemEntity.insertAndReturnId(_connection, item)
  }

  public override suspend fun insertOp(op: MemoryOpEntity): Long = performSuspending(__db, false,
      true) { _connection ->
    __insertAdapterOfMemoryOpEntity.insertAndReturnId(_connection, op)
  }

  public override suspend fun updateItem(item: MemoryItemEntity): Int = performSuspending(__db,
      false, true) { _connection ->
    __updateAdapterOfMemoryItemEntity.handle(_connection, item)
  }

  public override suspend fun getItemById(id: Long): MemoryItemEntity? {
    val _sql: String = "SELECT * FROM memory_items WHERE id = ? LIMIT 1"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, id)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfVersion: Int = getColumnIndexOrThrow(_stmt, "version")
        val _columnIndexOfScope: Int = getColumnIndexOrThrow(_stmt, "scope")
        val _columnIndexOfClientId: Int = getColumnIndexOrThrow(_stmt, "client_id")
        val _columnIndexOfLevel: Int = getColumnIndexOrThrow(_stmt, "level")
        val _columnIndexOfKind: Int = getColumnIndexOrThrow(_stmt, "kind")
        val _columnIndexOfContent: Int = getColumnIndexOrThrow(_stmt, "content")
        val _columnIndexOfConfidence: Int = getColumnIndexOrThrow(_stmt, "confidence")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _columnIndexOfSupersededBy: Int = getColumnIndexOrThrow(_stmt, "superseded_by")
        val _columnIndexOfPinned: Int = getColumnIndexOrThrow(_stmt, "pinned")
        val _columnIndexOfValidUntil: Int = getColumnIndexOrThrow(_stmt, "valid_until")
        val _columnIndexOfSourceRef: Int = getColumnIndexOrThrow(_stmt, "source_ref")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "created_at")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updated_at")
        val _result: MemoryItemEntity?
        if (_stmt.step()) {
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpVersion: Long
          _tmpVersion = _stmt.getLong(_columnIndexOfVersion)
          val _tmpScope: String
          _tmpScope = _stmt.getText(_columnIndexOfScope)
          val _tmpClientId: Long?
          if (_stmt.isNull(_columnIndexOfClientId)) {
            _tmpClientId = null
          } else {
            _tmpClientId = _stmt.getLong(_columnIndexOfClientId)
          }
          val _tmpLevel: Int
          _tmpLevel = _stmt.getLong(_columnIndexOfLevel).toInt()
          val _tmpKind: String
          _tmpKind = _stmt.getText(_columnIndexOfKind)
          val _tmpContent: String
          _tmpContent = _stmt.getText(_columnIndexOfContent)
          val _tmpConfidence: String
          _tmpConfidence = _stmt.getText(_columnIndexOfConfidence)
          val _tmpStatus: String
          _tmpStatus = _stmt.getText(_columnIndexOfStatus)
          val _tmpSupersededBy: Long?
          if (_stmt.isNull(_columnIndexOfSupersededBy)) {
            _tmpSupersededBy = null
          } else {
            _tmpSupersededBy = _stmt.getLong(_columnIndexOfSupersededBy)
          }
          val _tmpPinned: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfPinned).toInt()
          _tmpPinned = _tmp != 0
          val _tmpValidUntil: Long?
          if (_stmt.isNull(_columnIndexOfValidUntil)) {
            _tmpValidUntil = null
          } else {
            _tmpValidUntil = _stmt.getLong(_columnIndexOfValidUntil)
          }
          val _tmpSourceRef: String?
          if (_stmt.isNull(_columnIndexOfSourceRef)) {
            _tmpSourceRef = null
          } else {
            _tmpSourceRef = _stmt.getText(_columnIndexOfSourceRef)
          }
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpUpdatedAt: Long
          _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
          _result = MemoryItemEntity(_tmpId,_tmpVersion,_tmpScope,_tmpClientId,_tmpLevel,_tmpKind,_tmpContent,_tmpConfidence,_tmpStatus,_tmpSupersededBy,_tmpPinned,_tmpValidUntil,_tmpSourceRef,_tmpCreatedAt,_tmpUpdatedAt)
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun listActiveByScope(scope: String, clientId: Long?):
      List<MemoryItemEntity> {
    val _sql: String = """
        |
        |        SELECT * FROM memory_items
        |        WHERE scope = ?
        |          AND ((? IS NULL AND client_id IS NULL) OR client_id = ?)
        |          AND status = 'active'
        |        ORDER BY pinned DESC, updated_at DESC
        |        
        """.trimMargin()
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, scope)
        _argIndex = 2
        if (clientId == null) {
          _stmt.bindNull(_argIndex)
        } else {
          _stmt.bindLong(_argIndex, clientId)
        }
        _argIndex = 3
        if (clientId == null) {
          _stmt.bindNull(_argIndex)
        } else {
          _stmt.bindLong(_argIndex, clientId)
        }
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfVersion: Int = getColumnIndexOrThrow(_stmt, "version")
        val _columnIndexOfScope: Int = getColumnIndexOrThrow(_stmt, "scope")
        val _columnIndexOfClientId: Int = getColumnIndexOrThrow(_stmt, "client_id")
        val _columnIndexOfLevel: Int = getColumnIndexOrThrow(_stmt, "level")
        val _columnIndexOfKind: Int = getColumnIndexOrThrow(_stmt, "kind")
        val _columnIndexOfContent: Int = getColumnIndexOrThrow(_stmt, "content")
        val _columnIndexOfConfidence: Int = getColumnIndexOrThrow(_stmt, "confidence")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _columnIndexOfSupersededBy: Int = getColumnIndexOrThrow(_stmt, "superseded_by")
        val _columnIndexOfPinned: Int = getColumnIndexOrThrow(_stmt, "pinned")
        val _columnIndexOfValidUntil: Int = getColumnIndexOrThrow(_stmt, "valid_until")
        val _columnIndexOfSourceRef: Int = getColumnIndexOrThrow(_stmt, "source_ref")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "created_at")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updated_at")
        val _result: MutableList<MemoryItemEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: MemoryItemEntity
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpVersion: Long
          _tmpVersion = _stmt.getLong(_columnIndexOfVersion)
          val _tmpScope: String
          _tmpScope = _stmt.getText(_columnIndexOfScope)
          val _tmpClientId: Long?
          if (_stmt.isNull(_columnIndexOfClientId)) {
            _tmpClientId = null
          } else {
            _tmpClientId = _stmt.getLong(_columnIndexOfClientId)
          }
          val _tmpLevel: Int
          _tmpLevel = _stmt.getLong(_columnIndexOfLevel).toInt()
          val _tmpKind: String
          _tmpKind = _stmt.getText(_columnIndexOfKind)
          val _tmpContent: String
          _tmpContent = _stmt.getText(_columnIndexOfContent)
          val _tmpConfidence: String
          _tmpConfidence = _stmt.getText(_columnIndexOfConfidence)
          val _tmpStatus: String
          _tmpStatus = _stmt.getText(_columnIndexOfStatus)
          val _tmpSupersededBy: Long?
          if (_stmt.isNull(_columnIndexOfSupersededBy)) {
            _tmpSupersededBy = null
          } else {
            _tmpSupersededBy = _stmt.getLong(_columnIndexOfSupersededBy)
          }
          val _tmpPinned: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfPinned).toInt()
          _tmpPinned = _tmp != 0
          val _tmpValidUntil: Long?
          if (_stmt.isNull(_columnIndexOfValidUntil)) {
            _tmpValidUntil = null
          } else {
            _tmpValidUntil = _stmt.getLong(_columnIndexOfValidUntil)
          }
          val _tmpSourceRef: String?
          if (_stmt.isNull(_columnIndexOfSourceRef)) {
            _tmpSourceRef = null
          } else {
            _tmpSourceRef = _stmt.getText(_columnIndexOfSourceRef)
          }
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpUpdatedAt: Long
          _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
          _item =
              MemoryItemEntity(_tmpId,_tmpVersion,_tmpScope,_tmpClientId,_tmpLevel,_tmpKind,_tmpContent,_tmpConfidence,_tmpStatus,_tmpSupersededBy,_tmpPinned,_tmpValidUntil,_tmpSourceRef,_tmpCreatedAt,_tmpUpdatedAt)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override fun observeByScope(scope: String, clientId: Long?): Flow<List<MemoryItemEntity>> {
    val _sql: String = """
        |
        |        SELECT * FROM memory_items
        |        WHERE scope = ?
        |          AND ((? IS NULL AND client_id IS NULL) OR client_id = ?)
        |          AND status != 'deleted'
        |        ORDER BY pinned DESC, updated_at DESC
        |        
        """.trimMargin()
    return createFlow(__db, false, arrayOf("memory_items")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, scope)
        _argIndex = 2
        if (clientId == null) {
          _stmt.bindNull(_argIndex)
        } else {
          _stmt.bindLong(_argIndex, clientId)
        }
        _argIndex = 3
        if (clientId == null) {
          _stmt.bindNull(_argIndex)
        } else {
          _stmt.bindLong(_argIndex, clientId)
        }
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfVersion: Int = getColumnIndexOrThrow(_stmt, "version")
        val _columnIndexOfScope: Int = getColumnIndexOrThrow(_stmt, "scope")
        val _columnIndexOfClientId: Int = getColumnIndexOrThrow(_stmt, "client_id")
        val _columnIndexOfLevel: Int = getColumnIndexOrThrow(_stmt, "level")
        val _columnIndexOfKind: Int = getColumnIndexOrThrow(_stmt, "kind")
        val _columnIndexOfContent: Int = getColumnIndexOrThrow(_stmt, "content")
        val _columnIndexOfConfidence: Int = getColumnIndexOrThrow(_stmt, "confidence")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _columnIndexOfSupersededBy: Int = getColumnIndexOrThrow(_stmt, "superseded_by")
        val _columnIndexOfPinned: Int = getColumnIndexOrThrow(_stmt, "pinned")
        val _columnIndexOfValidUntil: Int = getColumnIndexOrThrow(_stmt, "valid_until")
        val _columnIndexOfSourceRef: Int = getColumnIndexOrThrow(_stmt, "source_ref")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "created_at")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updated_at")
        val _result: MutableList<MemoryItemEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: MemoryItemEntity
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpVersion: Long
          _tmpVersion = _stmt.getLong(_columnIndexOfVersion)
          val _tmpScope: String
          _tmpScope = _stmt.getText(_columnIndexOfScope)
          val _tmpClientId: Long?
          if (_stmt.isNull(_columnIndexOfClientId)) {
            _tmpClientId = null
          } else {
            _tmpClientId = _stmt.getLong(_columnIndexOfClientId)
          }
          val _tmpLevel: Int
          _tmpLevel = _stmt.getLong(_columnIndexOfLevel).toInt()
          val _tmpKind: String
          _tmpKind = _stmt.getText(_columnIndexOfKind)
          val _tmpContent: String
          _tmpContent = _stmt.getText(_columnIndexOfContent)
          val _tmpConfidence: String
          _tmpConfidence = _stmt.getText(_columnIndexOfConfidence)
          val _tmpStatus: String
          _tmpStatus = _stmt.getText(_columnIndexOfStatus)
          val _tmpSupersededBy: Long?
          if (_stmt.isNull(_columnIndexOfSupersededBy)) {
            _tmpSupersededBy = null
          } else {
            _tmpSupersededBy = _stmt.getLong(_columnIndexOfSupersededBy)
          }
          val _tmpPinned: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfPinned).toInt()
          _tmpPinned = _tmp != 0
          val _tmpValidUntil: Long?
          if (_stmt.isNull(_columnIndexOfValidUntil)) {
            _tmpValidUntil = null
          } else {
            _tmpValidUntil = _stmt.getLong(_columnIndexOfValidUntil)
          }
          val _tmpSourceRef: String?
          if (_stmt.isNull(_columnIndexOfSourceRef)) {
            _tmpSourceRef = null
          } else {
            _tmpSourceRef = _stmt.getText(_columnIndexOfSourceRef)
          }
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpUpdatedAt: Long
          _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
          _item =
              MemoryItemEntity(_tmpId,_tmpVersion,_tmpScope,_tmpClientId,_tmpLevel,_tmpKind,_tmpContent,_tmpConfidence,_tmpStatus,_tmpSupersededBy,_tmpPinned,_tmpValidUntil,_tmpSourceRef,_tmpCreatedAt,_tmpUpdatedAt)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun getOpById(id: Long): MemoryOpEntity? {
    val _sql: String = "SELECT * FROM memory_ops WHERE id = ? LIMIT 1"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, id)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfBatchId: Int = getColumnIndexOrThrow(_stmt, "batch_id")
        val _columnIndexOfActor: Int = getColumnIndexOrThrow(_stmt, "actor")
        val _columnIndexOfAction: Int = getColumnIndexOrThrow(_stmt, "action")
        val _columnIndexOfTargetTable: Int = getColumnIndexOrThrow(_stmt, "target_table")
        val _columnIndexOfTargetId: Int = getColumnIndexOrThrow(_stmt, "target_id")
        val _columnIndexOfBeforeJson: Int = getColumnIndexOrThrow(_stmt, "before_json")
        val _columnIndexOfAfterJson: Int = getColumnIndexOrThrow(_stmt, "after_json")
        val _columnIndexOfReason: Int = getColumnIndexOrThrow(_stmt, "reason")
        val _columnIndexOfUndoneAt: Int = getColumnIndexOrThrow(_stmt, "undone_at")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "created_at")
        val _result: MemoryOpEntity?
        if (_stmt.step()) {
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpBatchId: String
          _tmpBatchId = _stmt.getText(_columnIndexOfBatchId)
          val _tmpActor: String
          _tmpActor = _stmt.getText(_columnIndexOfActor)
          val _tmpAction: String
          _tmpAction = _stmt.getText(_columnIndexOfAction)
          val _tmpTargetTable: String
          _tmpTargetTable = _stmt.getText(_columnIndexOfTargetTable)
          val _tmpTargetId: String
          _tmpTargetId = _stmt.getText(_columnIndexOfTargetId)
          val _tmpBeforeJson: String?
          if (_stmt.isNull(_columnIndexOfBeforeJson)) {
            _tmpBeforeJson = null
          } else {
            _tmpBeforeJson = _stmt.getText(_columnIndexOfBeforeJson)
          }
          val _tmpAfterJson: String?
          if (_stmt.isNull(_columnIndexOfAfterJson)) {
            _tmpAfterJson = null
          } else {
            _tmpAfterJson = _stmt.getText(_columnIndexOfAfterJson)
          }
          val _tmpReason: String
          _tmpReason = _stmt.getText(_columnIndexOfReason)
          val _tmpUndoneAt: Long?
          if (_stmt.isNull(_columnIndexOfUndoneAt)) {
            _tmpUndoneAt = null
          } else {
            _tmpUndoneAt = _stmt.getLong(_columnIndexOfUndoneAt)
          }
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          _result =
              MemoryOpEntity(_tmpId,_tmpBatchId,_tmpActor,_tmpAction,_tmpTargetTable,_tmpTargetId,_tmpBeforeJson,_tmpAfterJson,_tmpReason,_tmpUndoneAt,_tmpCreatedAt)
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun listOpsByBatch(batchId: String): List<MemoryOpEntity> {
    val _sql: String = "SELECT * FROM memory_ops WHERE batch_id = ? ORDER BY id DESC"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, batchId)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfBatchId: Int = getColumnIndexOrThrow(_stmt, "batch_id")
        val _columnIndexOfActor: Int = getColumnIndexOrThrow(_stmt, "actor")
        val _columnIndexOfAction: Int = getColumnIndexOrThrow(_stmt, "action")
        val _columnIndexOfTargetTable: Int = getColumnIndexOrThrow(_stmt, "target_table")
        val _columnIndexOfTargetId: Int = getColumnIndexOrThrow(_stmt, "target_id")
        val _columnIndexOfBeforeJson: Int = getColumnIndexOrThrow(_stmt, "before_json")
        val _columnIndexOfAfterJson: Int = getColumnIndexOrThrow(_stmt, "after_json")
        val _columnIndexOfReason: Int = getColumnIndexOrThrow(_stmt, "reason")
        val _columnIndexOfUndoneAt: Int = getColumnIndexOrThrow(_stmt, "undone_at")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "created_at")
        val _result: MutableList<MemoryOpEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: MemoryOpEntity
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpBatchId: String
          _tmpBatchId = _stmt.getText(_columnIndexOfBatchId)
          val _tmpActor: String
          _tmpActor = _stmt.getText(_columnIndexOfActor)
          val _tmpAction: String
          _tmpAction = _stmt.getText(_columnIndexOfAction)
          val _tmpTargetTable: String
          _tmpTargetTable = _stmt.getText(_columnIndexOfTargetTable)
          val _tmpTargetId: String
          _tmpTargetId = _stmt.getText(_columnIndexOfTargetId)
          val _tmpBeforeJson: String?
          if (_stmt.isNull(_columnIndexOfBeforeJson)) {
            _tmpBeforeJson = null
          } else {
            _tmpBeforeJson = _stmt.getText(_columnIndexOfBeforeJson)
          }
          val _tmpAfterJson: String?
          if (_stmt.isNull(_columnIndexOfAfterJson)) {
            _tmpAfterJson = null
          } else {
            _tmpAfterJson = _stmt.getText(_columnIndexOfAfterJson)
          }
          val _tmpReason: String
          _tmpReason = _stmt.getText(_columnIndexOfReason)
          val _tmpUndoneAt: Long?
          if (_stmt.isNull(_columnIndexOfUndoneAt)) {
            _tmpUndoneAt = null
          } else {
            _tmpUndoneAt = _stmt.getLong(_columnIndexOfUndoneAt)
          }
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          _item =
              MemoryOpEntity(_tmpId,_tmpBatchId,_tmpActor,_tmpAction,_tmpTargetTable,_tmpTargetId,_tmpBeforeJson,_tmpAfterJson,_tmpReason,_tmpUndoneAt,_tmpCreatedAt)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override fun observeRecentOps(limit: Int): Flow<List<MemoryOpEntity>> {
    val _sql: String = "SELECT * FROM memory_ops ORDER BY id DESC LIMIT ?"
    return createFlow(__db, false, arrayOf("memory_ops")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, limit.toLong())
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfBatchId: Int = getColumnIndexOrThrow(_stmt, "batch_id")
        val _columnIndexOfActor: Int = getColumnIndexOrThrow(_stmt, "actor")
        val _columnIndexOfAction: Int = getColumnIndexOrThrow(_stmt, "action")
        val _columnIndexOfTargetTable: Int = getColumnIndexOrThrow(_stmt, "target_table")
        val _columnIndexOfTargetId: Int = getColumnIndexOrThrow(_stmt, "target_id")
        val _columnIndexOfBeforeJson: Int = getColumnIndexOrThrow(_stmt, "before_json")
        val _columnIndexOfAfterJson: Int = getColumnIndexOrThrow(_stmt, "after_json")
        val _columnIndexOfReason: Int = getColumnIndexOrThrow(_stmt, "reason")
        val _columnIndexOfUndoneAt: Int = getColumnIndexOrThrow(_stmt, "undone_at")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "created_at")
        val _result: MutableList<MemoryOpEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: MemoryOpEntity
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpBatchId: String
          _tmpBatchId = _stmt.getText(_columnIndexOfBatchId)
          val _tmpActor: String
          _tmpActor = _stmt.getText(_columnIndexOfActor)
          val _tmpAction: String
          _tmpAction = _stmt.getText(_columnIndexOfAction)
          val _tmpTargetTable: String
          _tmpTargetTable = _stmt.getText(_columnIndexOfTargetTable)
          val _tmpTargetId: String
          _tmpTargetId = _stmt.getText(_columnIndexOfTargetId)
          val _tmpBeforeJson: String?
          if (_stmt.isNull(_columnIndexOfBeforeJson)) {
            _tmpBeforeJson = null
          } else {
            _tmpBeforeJson = _stmt.getText(_columnIndexOfBeforeJson)
          }
          val _tmpAfterJson: String?
          if (_stmt.isNull(_columnIndexOfAfterJson)) {
            _tmpAfterJson = null
          } else {
            _tmpAfterJson = _stmt.getText(_columnIndexOfAfterJson)
          }
          val _tmpReason: String
          _tmpReason = _stmt.getText(_columnIndexOfReason)
          val _tmpUndoneAt: Long?
          if (_stmt.isNull(_columnIndexOfUndoneAt)) {
            _tmpUndoneAt = null
          } else {
            _tmpUndoneAt = _stmt.getLong(_columnIndexOfUndoneAt)
          }
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          _item =
              MemoryOpEntity(_tmpId,_tmpBatchId,_tmpActor,_tmpAction,_tmpTargetTable,_tmpTargetId,_tmpBeforeJson,_tmpAfterJson,_tmpReason,_tmpUndoneAt,_tmpCreatedAt)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun listOpsBetween(startMillis: Long, endMillis: Long):
      List<MemoryOpEntity> {
    val _sql: String = "SELECT * FROM memory_ops WHERE created_at >= ? AND created_at < ? ORDER BY id DESC"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, startMillis)
        _argIndex = 2
        _stmt.bindLong(_argIndex, endMillis)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfBatchId: Int = getColumnIndexOrThrow(_stmt, "batch_id")
        val _columnIndexOfActor: Int = getColumnIndexOrThrow(_stmt, "actor")
        val _columnIndexOfAction: Int = getColumnIndexOrThrow(_stmt, "action")
        val _columnIndexOfTargetTable: Int = getColumnIndexOrThrow(_stmt, "target_table")
        val _columnIndexOfTargetId: Int = getColumnIndexOrThrow(_stmt, "target_id")
        val _columnIndexOfBeforeJson: Int = getColumnIndexOrThrow(_stmt, "before_json")
        val _columnIndexOfAfterJson: Int = getColumnIndexOrThrow(_stmt, "after_json")
        val _columnIndexOfReason: Int = getColumnIndexOrThrow(_stmt, "reason")
        val _columnIndexOfUndoneAt: Int = getColumnIndexOrThrow(_stmt, "undone_at")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "created_at")
        val _result: MutableList<MemoryOpEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: MemoryOpEntity
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpBatchId: String
          _tmpBatchId = _stmt.getText(_columnIndexOfBatchId)
          val _tmpActor: String
          _tmpActor = _stmt.getText(_columnIndexOfActor)
          val _tmpAction: String
          _tmpAction = _stmt.getText(_columnIndexOfAction)
          val _tmpTargetTable: String
          _tmpTargetTable = _stmt.getText(_columnIndexOfTargetTable)
          val _tmpTargetId: String
          _tmpTargetId = _stmt.getText(_columnIndexOfTargetId)
          val _tmpBeforeJson: String?
          if (_stmt.isNull(_columnIndexOfBeforeJson)) {
            _tmpBeforeJson = null
          } else {
            _tmpBeforeJson = _stmt.getText(_columnIndexOfBeforeJson)
          }
          val _tmpAfterJson: String?
          if (_stmt.isNull(_columnIndexOfAfterJson)) {
            _tmpAfterJson = null
          } else {
            _tmpAfterJson = _stmt.getText(_columnIndexOfAfterJson)
          }
          val _tmpReason: String
          _tmpReason = _stmt.getText(_columnIndexOfReason)
          val _tmpUndoneAt: Long?
          if (_stmt.isNull(_columnIndexOfUndoneAt)) {
            _tmpUndoneAt = null
          } else {
            _tmpUndoneAt = _stmt.getLong(_columnIndexOfUndoneAt)
          }
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          _item =
              MemoryOpEntity(_tmpId,_tmpBatchId,_tmpActor,_tmpAction,_tmpTargetTable,_tmpTargetId,_tmpBeforeJson,_tmpAfterJson,_tmpReason,_tmpUndoneAt,_tmpCreatedAt)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun updateItemWithVersionCheck(
    id: Long,
    expectedVersion: Long,
    content: String,
    kind: String,
    level: Int,
    confidence: String,
    status: String,
    supersededBy: Long?,
    pinned: Boolean,
    validUntil: Long?,
    sourceRef: String?,
    updatedAt: Long,
  ): Int {
    val _sql: String = """
        |
        |        UPDATE memory_items
        |        SET content = ?,
        |            kind = ?,
        |            level = ?,
        |            confidence = ?,
        |            status = ?,
        |            superseded_by = ?,
        |            pinned = ?,
        |            valid_until = ?,
        |            source_ref = ?,
        |            version = version + 1,
        |            updated_at = ?
        |        WHERE id = ?
        |          AND version = ?
        |        
        """.trimMargin()
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, content)
        _argIndex = 2
        _stmt.bindText(_argIndex, kind)
        _argIndex = 3
        _stmt.bindLong(_argIndex, level.toLong())
        _argIndex = 4
        _stmt.bindText(_argIndex, confidence)
        _argIndex = 5
        _stmt.bindText(_argIndex, status)
        _argIndex = 6
        if (supersededBy == null) {
          _stmt.bindNull(_argIndex)
        } else {
          _stmt.bindLong(_argIndex, supersededBy)
        }
        _argIndex = 7
        val _tmp: Int = if (pinned) 1 else 0
        _stmt.bindLong(_argIndex, _tmp.toLong())
        _argIndex = 8
        if (validUntil == null) {
          _stmt.bindNull(_argIndex)
        } else {
          _stmt.bindLong(_argIndex, validUntil)
        }
        _argIndex = 9
        if (sourceRef == null) {
          _stmt.bindNull(_argIndex)
        } else {
          _stmt.bindText(_argIndex, sourceRef)
        }
        _argIndex = 10
        _stmt.bindLong(_argIndex, updatedAt)
        _argIndex = 11
        _stmt.bindLong(_argIndex, id)
        _argIndex = 12
        _stmt.bindLong(_argIndex, expectedVersion)
        _stmt.step()
        getTotalChangedRows(_connection)
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun markOpUndone(id: Long, undoneAt: Long): Int {
    val _sql: String = "UPDATE memory_ops SET undone_at = ? WHERE id = ? AND undone_at IS NULL"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, undoneAt)
        _argIndex = 2
        _stmt.bindLong(_argIndex, id)
        _stmt.step()
        getTotalChangedRows(_connection)
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun markBatchUndone(batchId: String, undoneAt: Long): Int {
    val _sql: String = "UPDATE memory_ops SET undone_at = ? WHERE batch_id = ? AND undone_at IS NULL"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, undoneAt)
        _argIndex = 2
        _stmt.bindText(_argIndex, batchId)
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
