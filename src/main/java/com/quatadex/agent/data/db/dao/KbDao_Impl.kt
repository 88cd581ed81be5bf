/*
 * Stores and searches a knowledge base of files split into ordered text chunks, with a full-text
 * index whose rowids are chunk ids, on a Room database. The three insert adapters built in init
 * turn entities into INSERT statements for kb_files, kb_chunks and kb_fts. Every other method
 * prepares its own SQL, binds arguments by position, maps result rows into entities and closes the
 * statement. Writes run on a writable connection inside a transaction, and reads run on a
 * read-only connection. Two rules link the tables: an index row's rowid must equal its chunk's id,
 * because every search joins on c.id = f.rowid, and a file's index rows must be deleted while its
 * chunks still exist.
 */
package com.quatadex.agent.data.db.dao

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.getTotalChangedRows
import androidx.room.util.performInTransactionSuspending
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import com.quatadex.agent.data.db.entity.KbChunkEntity
import com.quatadex.agent.data.db.entity.KbFileEntity
import com.quatadex.agent.data.db.entity.KbFtsEntity
import kotlin.reflect.KClass

/**
 * Holds one RoomDatabase and three adapters, all set once in init. Each call borrows a connection
 * through performSuspending and keeps nothing between calls, so one instance can serve concurrent
 * coroutines.
 */
@Suppress(names = ["UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION", "REMOVAL"])
public class KbDao_Impl(
  __db: RoomDatabase,
) : KbDao {
  /**
   * Database that every method borrows connections from; it is never reassigned after init.
   */
  private val __db: RoomDatabase

  private val __insertAdapterOfKbFileEntity: EntityInsertAdapter<KbFileEntity>

  private val __insertAdapterOfKbChunkEntity: EntityInsertAdapter<KbChunkEntity>

  private val __insertAdapterOfKbFtsEntity: EntityInsertAdapter<KbFtsEntity>
  init {
    this.__db = __db
    this.__insertAdapterOfKbFileEntity = object : EntityInsertAdapter<KbFileEntity>() {
      // nullif(?, 0) turns an id of 0 into NULL, so SQLite assigns the next rowid. An entity with
      // id 0 gets a fresh row, while one with id 42 replaces row 42 through OR REPLACE, which
      // deletes the conflicting row before inserting.
      protected override fun createQuery(): String = "INSERT OR REPLACE INTO `kb_files` (`id`,`relative_path`,`category`,`client_id`,`title`,`sha256`,`updated_at`) VALUES (nullif(?, 0),?,?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: KbFileEntity) {
        statement.bindLong(1, entity.id)
        statement.bindText(2, entity.relativePath)
        statement.bindText(3, entity.category)
        // A null clientId is stored as SQL NULL rather than 0. The search queries treat NULL as a
        // file shared by all clients.
        val _tmpClientId: Long? = entity.clientId
        if (_tmpClientId == null) {
          statement.bindNull(4)
        } else {
          statement.bindLong(4, _tmpClientId)
        }
        statement.bindText(5, entity.title)
        statement.bindText(6, entity.sha256)
        statement.bindLong(7, entity.updatedAt)
      }
    }
    this.__insertAdapterOfKbChunkEntity = object : EntityInsertAdapter<KbChunkEntity>() {
      // OR ABORT means a chunk whose nonzero id already exists throws and undoes that statement
      // instead of overwriting. As with files, id 0 becomes NULL and gets a fresh rowid.
      protected override fun createQuery(): String = "INSERT OR ABORT INTO `kb_chunks` (`id`,`file_id`,`ord`,`text`) VALUES (nullif(?, 0),?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: KbChunkEntity) {
        statement.bindLong(1, entity.id)
        statement.bindLong(2, entity.fileId)
        // ord is an Int widened to Long for binding; the readers below narrow it back with
        // toInt().
        statement.bindLong(3, entity.ord.toLong())
        statement.bindText(4, entity.text)
      }
    }
    this.__insertAdapterOfKbFtsEntity = object : EntityInsertAdapter<KbFtsEntity>() {
      // OR REPLACE lets re-indexing a chunk overwrite its previous tokens under the same rowid.
      protected override fun createQuery(): String = "INSERT OR REPLACE INTO `kb_fts` (`rowid`,`tokens`) VALUES (nullif(?, 0),?)"

      protected override fun bind(statement: SQLiteStatement, entity: KbFtsEntity) {
        // This rowid must equal the id of the chunk the tokens belong to, because the searches
        // find chunks only through c.id = f.rowid. For example, tokens for chunk 7 need rowId 7. A
        // rowId of 0 becomes NULL and gets a new rowid.
        statement.bindLong(1, entity.rowId)
        statement.bindText(2, entity.tokens)
      }
    }
  }

  /**
   * Returns the rowid SQLite reports for the inserted row. For a new file this is the generated
   * id, which callers need as fileId for its chunks; on replace it is the row's id.
   */
  public override suspend fun upsertFile(file: KbFileEntity): Long = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfKbFileEntity.insertAndReturnId(_connection, file)
  }

  /**
   * Returns one generated id per chunk, in the same order as the input list. These are the values
   * to use as rowIds for the chunks' index entries.
   */
  public override suspend fun insertChunks(chunks: List<KbChunkEntity>): List<Long> = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfKbChunkEntity.insertAndReturnIdsList(_connection, chunks)
  }

  /**
   * Writes a single index entry in its own transaction and returns nothing, since the rowid is
   * chosen by the caller.
   */
  public override suspend fun upsertFts(entry: KbFtsEntity): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfKbFtsEntity.insert(_connection, entry)
  }

  /**
   * Inserts the whole list inside one transaction, so if an insert throws, the earlier inserts in
   * the same call are rolled back.
   */
  public override suspend fun upsertFtsAll(entries: List<KbFtsEntity>): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfKbFtsEntity.insert(_connection, entries)
  }

  /**
   * Runs the KbDao default body of deleteFileAndIndex inside one transaction. The DAO calls it
   * makes therefore commit or roll back together.
   */
  public override suspend fun deleteFileAndIndex(fileId: Long): Unit = performInTransactionSuspending(__db) {
    super@KbDao_Impl.deleteFileAndIndex(fileId)
  }

  public override suspend fun getFileById(id: Long): KbFileEntity? {
    // LIMIT 1 stops after the first row. The method returns null when no file has this id.
    val _sql: String = "SELECT * FROM kb_files WHERE id = ? LIMIT 1"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, id)
        // Column positions are looked up by name once before stepping, and the lookup throws if
        // SELECT * does not yield a column with that name.
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfRelativePath: Int = getColumnIndexOrThrow(_stmt, "relative_path")
        val _columnIndexOfCategory: Int = getColumnIndexOrThrow(_stmt, "category")
        val _columnIndexOfClientId: Int = getColumnIndexOrThrow(_stmt, "client_id")
        val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
        val _columnIndexOfSha256: Int = getColumnIndexOrThrow(_stmt, "sha256")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updated_at")
        val _result: KbFileEntity?
        if (_stmt.step()) {
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpRelativePath: String
          _tmpRelativePath = _stmt.getText(_columnIndexOfRelativePath)
          val _tmpCategory: String
          _tmpCategory = _stmt.getText(_columnIndexOfCategory)
          // The NULL check comes first because reading a NULL column with getLong gives 0, which
          // would turn a shared file into one owned by client 0.
          val _tmpClientId: Long?
          if (_stmt.isNull(_columnIndexOfClientId)) {
            _tmpClientId = null
          } else {
            _tmpClientId = _stmt.getLong(_columnIndexOfClientId)
          }
          val _tmpTitle: String
          _tmpTitle = _stmt.getText(_columnIndexOfTitle)
          val _tmpSha256: String
          _tmpSha256 = _stmt.getText(_columnIndexOfSha256)
          val _tmpUpdatedAt: Long
          _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
          _result = KbFileEntity(_tmpId,_tmpRelativePath,_tmpCategory,_tmpClientId,_tmpTitle,_tmpSha256,_tmpUpdatedAt)
        } else {
          _result = null
        }
        // Returns from the performSuspending block rather than from the method. The finally still
        // closes the statement.
        return@performSuspending _result
      } finally {
        // Closing in finally releases the prepared statement even if a bind, step or column lookup
        // throws.
        _stmt.close()
      }
    }
  }

  public override suspend fun getFileByPath(relativePath: String): KbFileEntity? {
    // Matches relative_path exactly. If several rows share a path, only the first row the query
    // returns is mapped.
    val _sql: String = "SELECT * FROM kb_files WHERE relative_path = ? LIMIT 1"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, relativePath)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfRelativePath: Int = getColumnIndexOrThrow(_stmt, "relative_path")
        val _columnIndexOfCategory: Int = getColumnIndexOrThrow(_stmt, "category")
        val _columnIndexOfClientId: Int = getColumnIndexOrThrow(_stmt, "client_id")
        val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
        val _columnIndexOfSha256: Int = getColumnIndexOrThrow(_stmt, "sha256")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updated_at")
        val _result: KbFileEntity?
        if (_stmt.step()) {
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpRelativePath: String
          _tmpRelativePath = _stmt.getText(_columnIndexOfRelativePath)
          val _tmpCategory: String
          _tmpCategory = _stmt.getText(_columnIndexOfCategory)
          val _tmpClientId: Long?
          if (_stmt.isNull(_columnIndexOfClientId)) {
            _tmpClientId = null
          } else {
            _tmpClientId = _stmt.getLong(_columnIndexOfClientId)
          }
          val _tmpTitle: String
          _tmpTitle = _stmt.getText(_columnIndexOfTitle)
          val _tmpSha256: String
          _tmpSha256 = _stmt.getText(_columnIndexOfSha256)
          val _tmpUpdatedAt: Long
          _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
          _result = KbFileEntity(_tmpId,_tmpRelativePath,_tmpCategory,_tmpClientId,_tmpTitle,_tmpSha256,_tmpUpdatedAt)
        } else {
          _result = null
        }
        return@performSuspending _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun listFilesByClient(clientId: Long): List<KbFileEntity> {
    // client_id = ? is never true for NULL, so shared files are left out. For clientId 5, files
    // owned by 5 are returned sorted by path, and those with NULL or 6 are not.
    val _sql: String = "SELECT * FROM kb_files WHERE client_id = ? ORDER BY relative_path ASC"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, clientId)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfRelativePath: Int = getColumnIndexOrThrow(_stmt, "relative_path")
        val _columnIndexOfCategory: Int = getColumnIndexOrThrow(_stmt, "category")
        val _columnIndexOfClientId: Int = getColumnIndexOrThrow(_stmt, "client_id")
        val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
        val _columnIndexOfSha256: Int = getColumnIndexOrThrow(_stmt, "sha256")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updated_at")
        val _result: MutableList<KbFileEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: KbFileEntity
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpRelativePath: String
          _tmpRelativePath = _stmt.getText(_columnIndexOfRelativePath)
          val _tmpCategory: String
          _tmpCategory = _stmt.getText(_columnIndexOfCategory)
          val _tmpClientId: Long?
          if (_stmt.isNull(_columnIndexOfClientId)) {
            _tmpClientId = null
          } else {
            _tmpClientId = _stmt.getLong(_columnIndexOfClientId)
          }
          val _tmpTitle: String
          _tmpTitle = _stmt.getText(_columnIndexOfTitle)
          val _tmpSha256: String
          _tmpSha256 = _stmt.getText(_columnIndexOfSha256)
          val _tmpUpdatedAt: Long
          _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
          _item = KbFileEntity(_tmpId,_tmpRelativePath,_tmpCategory,_tmpClientId,_tmpTitle,_tmpSha256,_tmpUpdatedAt)
          _result.add(_item)
        }
        return@performSuspending _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun listAllFiles(): List<KbFileEntity> {
    // Returns every file, shared and client-owned, ordered by relative_path. The result is an
    // empty list when the table is empty.
    val _sql: String = "SELECT * FROM kb_files ORDER BY relative_path ASC"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfRelativePath: Int = getColumnIndexOrThrow(_stmt, "relative_path")
        val _columnIndexOfCategory: Int = getColumnIndexOrThrow(_stmt, "category")
        val _columnIndexOfClientId: Int = getColumnIndexOrThrow(_stmt, "client_id")
        val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
        val _columnIndexOfSha256: Int = getColumnIndexOrThrow(_stmt, "sha256")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updated_at")
        val _result: MutableList<KbFileEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: KbFileEntity
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpRelativePath: String
          _tmpRelativePath = _stmt.getText(_columnIndexOfRelativePath)
          val _tmpCategory: String
          _tmpCategory = _stmt.getText(_columnIndexOfCategory)
          val _tmpClientId: Long?
          if (_stmt.isNull(_columnIndexOfClientId)) {
            _tmpClientId = null
          } else {
            _tmpClientId = _stmt.getLong(_columnIndexOfClientId)
          }
          val _tmpTitle: String
          _tmpTitle = _stmt.getText(_columnIndexOfTitle)
          val _tmpSha256: String
          _tmpSha256 = _stmt.getText(_columnIndexOfSha256)
          val _tmpUpdatedAt: Long
          _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
          _item = KbFileEntity(_tmpId,_tmpRelativePath,_tmpCategory,_tmpClientId,_tmpTitle,_tmpSha256,_tmpUpdatedAt)
          _result.add(_item)
        }
        return@performSuspending _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun listChunksByFileId(fileId: Long): List<KbChunkEntity> {
    // Returns a file's chunks in ascending ord, the order needed to join their text back together.
    // The result is empty for an unknown fileId.
    val _sql: String = "SELECT * FROM kb_chunks WHERE file_id = ? ORDER BY ord ASC"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, fileId)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfFileId: Int = getColumnIndexOrThrow(_stmt, "file_id")
        val _columnIndexOfOrd: Int = getColumnIndexOrThrow(_stmt, "ord")
        val _columnIndexOfText: Int = getColumnIndexOrThrow(_stmt, "text")
        val _result: MutableList<KbChunkEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: KbChunkEntity
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpFileId: Long
          _tmpFileId = _stmt.getLong(_columnIndexOfFileId)
          val _tmpOrd: Int
          // ord is stored as INTEGER and read back as Long, then narrowed to match the entity's
          // Int field.
          _tmpOrd = _stmt.getLong(_columnIndexOfOrd).toInt()
          val _tmpText: String
          _tmpText = _stmt.getText(_columnIndexOfText)
          _item = KbChunkEntity(_tmpId,_tmpFileId,_tmpOrd,_tmpText)
          _result.add(_item)
        }
        return@performSuspending _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun listAllChunks(): List<KbChunkEntity> {
    // Sorted by id, so chunks come back in rowid order across all files.
    val _sql: String = "SELECT * FROM kb_chunks ORDER BY id ASC"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfFileId: Int = getColumnIndexOrThrow(_stmt, "file_id")
        val _columnIndexOfOrd: Int = getColumnIndexOrThrow(_stmt, "ord")
        val _columnIndexOfText: Int = getColumnIndexOrThrow(_stmt, "text")
        val _result: MutableList<KbChunkEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: KbChunkEntity
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpFileId: Long
          _tmpFileId = _stmt.getLong(_columnIndexOfFileId)
          val _tmpOrd: Int
          _tmpOrd = _stmt.getLong(_columnIndexOfOrd).toInt()
          val _tmpText: String
          _tmpText = _stmt.getText(_columnIndexOfText)
          _item = KbChunkEntity(_tmpId,_tmpFileId,_tmpOrd,_tmpText)
          _result.add(_item)
        }
        return@performSuspending _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun searchClientAndSharedChunks(
    matchQuery: String,
    clientId: Long,
    limit: Int,
  ): List<KbChunkEntity> {
    // Returns chunks whose index entry matches matchQuery and whose file is shared or owned by
    // clientId. For clientId 5, chunks of files with client_id NULL or 5 qualify and those with 6
    // do not. Results are ordered by descending chunk id, not by match rank, and cut to limit.
    val _sql: String = """
        |
        |        SELECT c.* FROM kb_chunks c
        |        INNER JOIN kb_fts f ON c.id = f.rowid
        |        INNER JOIN kb_files file ON c.file_id = file.id
        |        WHERE kb_fts MATCH ?
        |          AND (file.client_id IS NULL OR file.client_id = ?)
        |        ORDER BY c.id DESC
        |        LIMIT ?
        |        
        """.trimMargin()
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // Arguments are bound in placeholder order: the MATCH text at 1, the client at 2, the
        // limit at 3.
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, matchQuery)
        _argIndex = 2
        _stmt.bindLong(_argIndex, clientId)
        _argIndex = 3
        // A limit of 0 returns no rows. In SQLite a negative LIMIT means no upper bound.
        _stmt.bindLong(_argIndex, limit.toLong())
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfFileId: Int = getColumnIndexOrThrow(_stmt, "file_id")
        val _columnIndexOfOrd: Int = getColumnIndexOrThrow(_stmt, "ord")
        val _columnIndexOfText: Int = getColumnIndexOrThrow(_stmt, "text")
        val _result: MutableList<KbChunkEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: KbChunkEntity
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpFileId: Long
          _tmpFileId = _stmt.getLong(_columnIndexOfFileId)
          val _tmpOrd: Int
          _tmpOrd = _stmt.getLong(_columnIndexOfOrd).toInt()
          val _tmpText: String
          _tmpText = _stmt.getText(_columnIndexOfText)
          _item = KbChunkEntity(_tmpId,_tmpFileId,_tmpOrd,_tmpText)
          _result.add(_item)
        }
        return@performSuspending _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun searchSharedChunks(matchQuery: String, limit: Int): List<KbChunkEntity> {
    // Same join and ordering as the client search, but only chunks of files whose client_id is
    // NULL qualify. With no client filter, only two placeholders are bound.
    val _sql: String = """
        |
        |        SELECT c.* FROM kb_chunks c
        |        INNER JOIN kb_fts f ON c.id = f.rowid
        |        INNER JOIN kb_files file ON c.file_id = file.id
        |        WHERE kb_fts MATCH ?
        |          AND file.client_id IS NULL
        |        ORDER BY c.id DESC
        |        LIMIT ?
        |        
        """.trimMargin()
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, matchQuery)
        _argIndex = 2
        _stmt.bindLong(_argIndex, limit.toLong())
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfFileId: Int = getColumnIndexOrThrow(_stmt, "file_id")
        val _columnIndexOfOrd: Int = getColumnIndexOrThrow(_stmt, "ord")
        val _columnIndexOfText: Int = getColumnIndexOrThrow(_stmt, "text")
        val _result: MutableList<KbChunkEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: KbChunkEntity
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpFileId: Long
          _tmpFileId = _stmt.getLong(_columnIndexOfFileId)
          val _tmpOrd: Int
          _tmpOrd = _stmt.getLong(_columnIndexOfOrd).toInt()
          val _tmpText: String
          _tmpText = _stmt.getText(_columnIndexOfText)
          _item = KbChunkEntity(_tmpId,_tmpFileId,_tmpOrd,_tmpText)
          _result.add(_item)
        }
        return@performSuspending _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun searchAllChunks(matchQuery: String, limit: Int): List<KbChunkEntity> {
    // Skips the join with kb_files, so no client filter applies. Any chunk whose index row matches
    // is returned, newest ids first, up to limit.
    val _sql: String = """
        |
        |        SELECT c.* FROM kb_chunks c
        |        INNER JOIN kb_fts f ON c.id = f.rowid
        |        WHERE kb_fts MATCH ?
        |        ORDER BY c.id DESC
        |        LIMIT ?
        |        
        """.trimMargin()
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, matchQuery)
        _argIndex = 2
        _stmt.bindLong(_argIndex, limit.toLong())
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfFileId: Int = getColumnIndexOrThrow(_stmt, "file_id")
        val _columnIndexOfOrd: Int = getColumnIndexOrThrow(_stmt, "ord")
        val _columnIndexOfText: Int = getColumnIndexOrThrow(_stmt, "text")
        val _result: MutableList<KbChunkEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: KbChunkEntity
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpFileId: Long
          _tmpFileId = _stmt.getLong(_columnIndexOfFileId)
          val _tmpOrd: Int
          _tmpOrd = _stmt.getLong(_columnIndexOfOrd).toInt()
          val _tmpText: String
          _tmpText = _stmt.getText(_columnIndexOfText)
          _item = KbChunkEntity(_tmpId,_tmpFileId,_tmpOrd,_tmpText)
          _result.add(_item)
        }
        return@performSuspending _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun deleteFileById(fileId: Long): Int {
    // Returns the number of rows deleted, which is 1 when the file existed and 0 otherwise. Its
    // chunks and index rows are not touched here.
    val _sql: String = "DELETE FROM kb_files WHERE id = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, fileId)
        _stmt.step()
        // Reads the change count of the statement just stepped on this connection, which becomes
        // the method's Int result.
        getTotalChangedRows(_connection)
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun deleteChunksByFileId(fileId: Long): Int {
    // Removes every chunk of the file and returns how many were deleted. The file's index rows
    // must be deleted before this call.
    val _sql: String = "DELETE FROM kb_chunks WHERE file_id = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, fileId)
        _stmt.step()
        getTotalChangedRows(_connection)
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun deleteFtsByFileId(fileId: Long): Int {
    // The subquery finds index rows through kb_chunks, so this must run before
    // deleteChunksByFileId. Once the chunks are gone it matches nothing, and their index rows stay
    // behind.
    val _sql: String = "DELETE FROM kb_fts WHERE rowid IN (SELECT id FROM kb_chunks WHERE file_id = ?)"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, fileId)
        _stmt.step()
        getTotalChangedRows(_connection)
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun deleteAllFts(): Int {
    // Clears the whole index while leaving files and chunks in place. The change count is
    // returned, and the index must be refilled with upsertFtsAll for searches to match again.
    val _sql: String = "DELETE FROM kb_fts"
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

  public companion object {
    /**
     * Empty because every column maps directly to Long, Int or String, so no type converters are
     * needed.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
