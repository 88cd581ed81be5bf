package com.quatadex.agent.data.db.dao

import androidx.room.EntityDeleteOrUpdateAdapter
import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.getTotalChangedRows
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import com.quatadex.agent.data.db.entity.ClientEntity
import javax.annotation.processing.Generated
import kotlin.reflect.KClass
import kotlinx.coroutines.flow.Flow

@Generated(value = ["androidx.room.RoomProcessor"])
@Suppress(names = ["UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION", "REMOVAL"])
public class ClientDao_Impl(
  __db: RoomDatabase,
) : ClientDao {
  private val __db: RoomDatabase

  private val __insertAdapterOfClientEntity: EntityInsertAdapter<ClientEntity>

  private val __updateAdapterOfClientEntity: EntityDeleteOrUpdateAdapter<ClientEntity>
  init {
    this.__db = __db
    this.__insertAdapterOfClientEntity = object : EntityInsertAdapter<ClientEntity>() {
      protected override fun createQuery(): String = "INSERT OR ABORT INTO `clients` (`id`,`name`,`community`,`phone`,`status`,`created_at`,`updated_at`) VALUES (nullif(?, 0),?,?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: ClientEntity) {
        statement.bindLong(1, entity.id)
        statement.bindText(2, entity.name)
        statement.bindText(3, entity.community)
        statement.bindText(4, entity.phone)
        statement.bindText(5, entity.status)
        statement.bindLong(6, entity.createdAt)
        statement.bindLong(7, entity.updatedAt)
      }
    }
    this.__updateAdapterOfClientEntity = object : EntityDeleteOrUpdateAdapter<ClientEntity>() {
      protected override fun createQuery(): String = "UPDATE OR ABORT `clients` SET `id` = ?,`name` = ?,`community` = ?,`phone` = ?,`status` = ?,`created_at` = ?,`updated_at` = ? WHERE `id` = ?"

      protected override fun bind(statement: SQLiteStatement, entity: ClientEntity) {
        statement.bindLong(1, entity.id)
        statement.bindText(2, entity.name)
        statement.bindText(3, entity.community)
        statement.bindText(4, entity.phone)
        statement.bindText(5, entity.status)
        statement.bindLong(6, entity.createdAt)
        statement.bindLong(7, entity.updatedAt)
        statement.bindLong(8, entity.id)
      }
    }
  }

  public override suspend fun insert(client: ClientEntity): Long = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfClientEntity.insertAndReturnId(_connection, client)
  }

  /**
   * Returns the number of rows changed, 0 when no client has the entity's id.
   */
  public override suspend fun update(client: ClientEntity): Int = performSuspending(__db, false, true) { _connection ->
    __updateAdapterOfClientEntity.handle(_connection, client)
  }

  public override fun observeAll(): Flow<List<ClientEntity>> {
    val _sql: String = "SELECT * FROM clients ORDER BY created_at ASC, id ASC"
    return createFlow(__db, false, arrayOf("clients")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        __readClients(_stmt)
      } finally {
        _stmt.close()
      }
    }
  }

  public override fun observeByStatus(status: String): Flow<List<ClientEntity>> {
    val _sql: String = "SELECT * FROM clients WHERE status = ? ORDER BY created_at ASC, id ASC"
    return createFlow(__db, false, arrayOf("clients")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        _stmt.bindText(1, status)
        __readClients(_stmt)
      } finally {
        _stmt.close()
      }
    }
  }

  public override fun observeById(id: Long): Flow<ClientEntity?> {
    val _sql: String = "SELECT * FROM clients WHERE id = ? LIMIT 1"
    return createFlow(__db, false, arrayOf("clients")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        _stmt.bindLong(1, id)
        __readClients(_stmt).firstOrNull()
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun listAll(): List<ClientEntity> {
    val _sql: String = "SELECT * FROM clients ORDER BY created_at ASC, id ASC"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        __readClients(_stmt)
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Matches the query as a substring of the name, community or phone; % and _ in it act as LIKE
   * wildcards.
   */
  public override fun search(query: String): Flow<List<ClientEntity>> {
    val _sql: String = """
        |
        |        SELECT * FROM clients
        |        WHERE name LIKE '%' || ? || '%'
        |           OR community LIKE '%' || ? || '%'
        |           OR phone LIKE '%' || ? || '%'
        |        ORDER BY created_at ASC, id ASC
        |        
        """.trimMargin()
    return createFlow(__db, false, arrayOf("clients")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // The same query fills all three placeholders.
        _stmt.bindText(1, query)
        _stmt.bindText(2, query)
        _stmt.bindText(3, query)
        __readClients(_stmt)
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun getById(id: Long): ClientEntity? {
    val _sql: String = "SELECT * FROM clients WHERE id = ? LIMIT 1"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        _stmt.bindLong(1, id)
        __readClients(_stmt).firstOrNull()
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun updateStatus(clientId: Long, status: String, updatedAt: Long): Int {
    val _sql: String = "UPDATE clients SET status = ?, updated_at = ? WHERE id = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        _stmt.bindText(1, status)
        _stmt.bindLong(2, updatedAt)
        _stmt.bindLong(3, clientId)
        _stmt.step()
        getTotalChangedRows(_connection)
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Maps every remaining row of a `SELECT * FROM clients` statement, in order.
   */
  private fun __readClients(_stmt: SQLiteStatement): MutableList<ClientEntity> {
    val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
    val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
    val _columnIndexOfCommunity: Int = getColumnIndexOrThrow(_stmt, "community")
    val _columnIndexOfPhone: Int = getColumnIndexOrThrow(_stmt, "phone")
    val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
    val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "created_at")
    val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updated_at")
    val _result: MutableList<ClientEntity> = mutableListOf()
    while (_stmt.step()) {
      _result.add(ClientEntity(
        id = _stmt.getLong(_columnIndexOfId),
        name = _stmt.getText(_columnIndexOfName),
        community = _stmt.getText(_columnIndexOfCommunity),
        phone = _stmt.getText(_columnIndexOfPhone),
        status = _stmt.getText(_columnIndexOfStatus),
        createdAt = _stmt.getLong(_columnIndexOfCreatedAt),
        updatedAt = _stmt.getLong(_columnIndexOfUpdatedAt),
      ))
    }
    return _result
  }

  public companion object {
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
