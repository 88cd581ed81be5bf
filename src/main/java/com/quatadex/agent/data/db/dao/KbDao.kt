/*
 * Stores a knowledge base in three tables: kb_files, kb_chunks holding each file's pieces by
 * file_id and chunk_index, and kb_fts, a full-text table whose chunk_id points back at a chunk.
 * The three search queries match text in kb_fts, join back to kb_chunks, and differ only in which
 * client_id values they allow. Removing a file goes through deleteFileAndIndex, whose order of
 * steps keeps the lookup from kb_fts to its chunks working.
 */
package com.quatadex.agent.data.db.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Transaction

import com.quatadex.agent.data.db.entity.KbChunkEntity
import com.quatadex.agent.data.db.entity.KbFileEntity
import com.quatadex.agent.data.db.entity.KbFtsEntity

@Dao
interface KbDao {
  // -- KbFile --
  @Insert(onConflict = OnConflictStrategy.REPLACE)
  suspend fun upsertFile(file: KbFileEntity): Long

  /**
   * Deletes only the kb_files row; chunks and FTS rows are removed by deleteFileAndIndex.
   */
  @Query("DELETE FROM kb_files WHERE id = :fileId")
  suspend fun deleteFileById(fileId: Long): Int

  @Query("SELECT * FROM kb_files WHERE relative_path = :relativePath LIMIT 1")
  suspend fun getFileByPath(relativePath: String): KbFileEntity?

  @Query("SELECT * FROM kb_files WHERE id = :id LIMIT 1")
  suspend fun getFileById(id: Long): KbFileEntity?

  @Query("SELECT * FROM kb_files WHERE client_id = :clientId ORDER BY relative_path ASC")
  suspend fun listFilesByClient(clientId: Long): List<KbFileEntity>

  @Query("SELECT * FROM kb_files ORDER BY client_id ASC, relative_path ASC")
  suspend fun listAllFiles(): List<KbFileEntity>

  // -- KbChunk --
  @Insert(onConflict = OnConflictStrategy.REPLACE)
  suspend fun insertChunks(chunks: List<KbChunkEntity>): List<Long>

  @Query("DELETE FROM kb_chunks WHERE file_id = :fileId")
  suspend fun deleteChunksByFileId(fileId: Long): Int

  @Query("SELECT * FROM kb_chunks WHERE file_id = :fileId ORDER BY chunk_index ASC")
  suspend fun listChunksByFileId(fileId: Long): List<KbChunkEntity>

  @Query("SELECT * FROM kb_chunks ORDER BY client_id ASC, file_id ASC, chunk_index ASC")
  suspend fun listAllChunks(): List<KbChunkEntity>

  /**
   * 在 FTS 中检索指定客户及共享（client_id 为空）的切片。
   */
  @Query("""
    SELECT c.* FROM kb_chunks AS c
    INNER JOIN kb_fts AS f ON c.id = f.chunk_id
    WHERE kb_fts MATCH :matchQuery
      AND (c.client_id IS NULL OR c.client_id = :clientId)
    LIMIT :limit
  """)
  /**
   * With clientId 7, this returns chunks of client 7 together with shared ones. There is no ORDER
   * BY, so which matches fall inside limit is not fixed. matchQuery uses FTS MATCH syntax, and
   * stray quotes or operators in it can make the query fail.
   */
  suspend fun searchClientAndSharedChunks(matchQuery: String, clientId: Long, limit: Int): List<KbChunkEntity>

  /**
   * 在 FTS 中只检索共享（client_id 为空）的切片。
   */
  @Query("""
    SELECT c.* FROM kb_chunks AS c
    INNER JOIN kb_fts AS f ON c.id = f.chunk_id
    WHERE kb_fts MATCH :matchQuery
      AND c.client_id IS NULL
    LIMIT :limit
  """)
  suspend fun searchSharedChunks(matchQuery: String, limit: Int): List<KbChunkEntity>

  /**
   * 在 FTS 中检索全部切片。
   */
  @Query("""
    SELECT c.* FROM kb_chunks AS c
    INNER JOIN kb_fts AS f ON c.id = f.chunk_id
    WHERE kb_fts MATCH :matchQuery
    LIMIT :limit
  """)
  suspend fun searchAllChunks(matchQuery: String, limit: Int): List<KbChunkEntity>

  // -- KbFts --
  @Insert(onConflict = OnConflictStrategy.REPLACE)
  suspend fun upsertFts(entry: KbFtsEntity)

  @Insert(onConflict = OnConflictStrategy.REPLACE)
  suspend fun upsertFtsAll(entries: List<KbFtsEntity>)

  // 按文件删除其全部切片对应的 FTS 行；须在删除切片之前调用
  @Query("DELETE FROM kb_fts WHERE chunk_id IN (SELECT id FROM kb_chunks WHERE file_id = :fileId)")
  suspend fun deleteFtsByFileId(fileId: Long): Int

  /**
   * Empties the whole full-text index while kb_chunks stays, so searches find nothing until the
   * FTS rows are written again.
   */
  @Query("DELETE FROM kb_fts")
  suspend fun deleteAllFts(): Int

  /**
   * Runs in one transaction, so the three deletes commit together. FTS rows go first because their
   * delete finds chunk ids through kb_chunks, and once the chunks are gone it would match nothing.
   */
  @Transaction
  suspend fun deleteFileAndIndex(fileId: Long) {
    deleteFtsByFileId(fileId)
    deleteChunksByFileId(fileId)
    deleteFileById(fileId)
  }
}
