package com.quatadex.agent.data.db.dao

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import com.quatadex.agent.`data`.db.entity.DbMetaEntity
import javax.`annotation`.processing.Generated
import kotlinx.coroutines.flow.Flow
import kotlin.reflect.KClass

@Generated(value = ["androidx.room.RoomProcessor"])
@Suppress(names = ["UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION", "REMOVAL"])
public class DbMetaDao_Impl(
  __db: RoomDatabase,
) : DbMetaDao {
  private val __db: RoomDatabase

  private val __insertAdapterOfDbMetaEntity: EntityInsertAdapter<DbMetaEntity>
  init {
    this.__db = __db
    this.__insertAdapterOfDbMetaEntity = object : EntityInsertAdapter<DbMetaEntity>() {
      protected override fun createQuery(): String = "INSERT OR REPLACE INTO `db_meta` (`key`,`value`) VALUES (?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: DbMetaEntity) {
        statement.bindText(1, entity.key)
        statement.bindText(2, entity.value)
      }
    }
  }

  public override suspend fun upsert(entry: DbMetaEntity): Unit = performSuspending(__db, false,
      true) { _connection ->
    __insertAdapterOfDbMetaEntity.insert(_connection, entry)
  }

  public override suspend fun get(key: String): DbMetaEntity? {
    val _sql: String = "SELECT * FROM db_meta WHERE `key` = ? LIMIT 1"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, key)
        val _columnIndexOfKey: Int = getColumnIndexOrThrow(_stmt, "key")
        val _columnIndexOfValue: Int = getColumnIndexOrThrow(_stmt, "value")
        val _result: DbMetaEntity?
        if (_stmt.step()) {
          val _tmpKey: String
          _tmpKey = _stmt.getText(_columnIndexOfKey)
          val _tmpValue: String
          _tmpValue = _stmt.getText(_columnIndexOfValue)
          _result = DbMetaEntity(_tmpKey,_tmpValue)
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override fun observeAll(): Flow<List<DbMetaEntity>> {
    val _sql: String = "SELECT * FROM db_meta ORDER BY `key` ASC"
    return createFlow(__db, false, arrayOf("db_meta")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfKey: Int = getColumnIndexOrThrow(_stmt, "key")
        val _columnIndexOfValue: Int = getColumnIndexOrThrow(_stmt, "value")
        val _result: MutableList<DbMetaEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: DbMetaEntity
          val _tmpKey: String
          _tmpKey = _stmt.getText(_columnIndexOfKey)
          val _tmpValue: String
          _tmpValue = _stmt.getText(_columnIndexOfValue)
          _item = DbMetaEntity(_tmpKey,_tmpValue)
          _result.add(_item)
        }
        _result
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
