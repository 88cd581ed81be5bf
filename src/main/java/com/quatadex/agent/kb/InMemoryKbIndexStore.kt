/*
 * Keeps a knowledge-base index in memory as three maps: file records by id, chunk rows by file id,
 * and a token set by chunk id. Every operation runs inside one Mutex, so reads and writes never
 * interleave. replaceFileAndIndex writes a file and all its chunks at once, and searchChunks
 * answers from the token sets it built.
 */
package com.quatadex.agent.kb

import com.quatadex.agent.data.db.entity.KbChunkEntity
import com.quatadex.agent.data.db.entity.KbFileEntity
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/** Lightweight in-memory implementation of [KbIndexStore]. */
class InMemoryKbIndexStore : KbIndexStore {
  private val mutex = Mutex()
  /**
   * Ids start at 1 and only increase; a replaced file keeps its id while its chunks get new ones.
   */
  private var nextFileId = 1L
  private var nextChunkId = 1L
  private val filesById = mutableMapOf<Long, KbFileEntity>()
  private val chunksByFileId = mutableMapOf<Long, List<KbChunkEntity>>()
  /**
   * Token entries are removed together with their chunks, so this map and chunksByFileId stay
   * aligned.
   */
  private val ftsTokensByChunkId = mutableMapOf<Long, Set<String>>()

  override suspend fun getFileByPath(relativePath: String): KbFileEntity? = mutex.withLock {
    filesById.values.firstOrNull { it.relativePath == relativePath }
  }

  override suspend fun listAllFiles(): List<KbFileEntity> = mutex.withLock {
    filesById.values.sortedBy { it.relativePath }
  }

  override suspend fun listFilesForScope(
    clientId: Long?,
    isGlobalThread: Boolean,
  ): List<KbFileEntity> = mutex.withLock {
    val scope = PathPolicy.AccessScope(clientId = clientId, isGlobalThread = isGlobalThread)
    filesById.values
      .filter { file -> PathPolicy.canReadRelativePath(file.relativePath, scope) }
      .sortedBy { it.relativePath }
  }

  override suspend fun replaceFileAndIndex(
    relativePath: String,
    category: String,
    clientId: Long?,
    title: String,
    sha256: String,
    updatedAt: Long,
    chunksWithTokens: List<Pair<String, String>>,
  ): KbFileEntity = mutex.withLock {
    // The path acts as the file's key, found by a linear scan.
    val existing = filesById.values.firstOrNull { it.relativePath == relativePath }
    if (existing != null) {
      // Dropping old tokens first keeps stale chunk ids from matching later searches.
      chunksByFileId.remove(existing.id)?.forEach { ftsTokensByChunkId.remove(it.id) }
    }
    val fileId = existing?.id ?: nextFileId++
    val file = KbFileEntity(
      id = fileId,
      relativePath = relativePath,
      category = category,
      clientId = clientId,
      title = title,
      sha256 = sha256,
      updatedAt = updatedAt,
    )
    filesById[fileId] = file
    val chunkRows = chunksWithTokens.mapIndexed { index, (body, tokens) ->
      val idx = index
      val chunkId = nextChunkId++
      ftsTokensByChunkId[chunkId] = tokens.split(' ').filter { it.isNotEmpty() }.toSet()
      KbChunkEntity(
        id = chunkId,
        fileId = fileId,
        ord = idx,
        text = body,
      )
    }
    chunksByFileId[fileId] = chunkRows
    file
  }

  override suspend fun deleteFileAndIndex(fileId: Long) = mutex.withLock {
    filesById.remove(fileId)
    chunksByFileId.remove(fileId)?.forEach { ftsTokensByChunkId.remove(it.id) }
    // Ends the lambda with Unit whatever remove returned.
    Unit
  }

  override suspend fun searchChunks(
    matchQuery: String,
    clientId: Long?,
    isGlobalThread: Boolean,
    limit: Int,
  ): List<KbSearchHitRow> = mutex.withLock {
    // Example: the query "\"foo\" bar" yields tokens foo and bar.
    val queryTokens = matchQuery.split(' ').map { it.trim().trim('"') }.filter { it.isNotEmpty() }
    if (queryTokens.isEmpty()) return@withLock emptyList()
    // Global threads see only files without a client; other threads need a clientId and see shared
    // files plus their own.
    val allowedFiles = filesById.values.filter { file ->
      if (isGlobalThread) {
        file.clientId == null
      } else {
        clientId != null && (file.clientId == null || file.clientId == clientId)
      }
    }
    // Hits are ordered by highest chunk id first, then cut to limit.
    allowedFiles.flatMap { file ->
      (chunksByFileId[file.id] ?: emptyList()).mapNotNull { chunk ->
        val tokenSet = ftsTokensByChunkId[chunk.id].orEmpty()
        // Every query token must be in the chunk's set.
        if (queryTokens.all { q -> tokenSet.contains(q) }) {
          KbSearchHitRow(file = file, chunk = chunk)
        } else null
      }
    }.sortedByDescending { hit -> hit.chunk.id }.take(limit)
  }
}
