/*
 * Stores and queries the knowledge-base index through a Room DAO, which holds file rows, their
 * ordered text chunks, and full-text token rows keyed by chunk id. Re-indexing a path runs in one
 * database transaction that clears the old chunks and FTS rows before writing the new ones. Reads
 * apply an access scope: file listing filters relative paths through PathPolicy, while search
 * picks a shared-only or a client-plus-shared DAO query and joins each hit back to its file row.
 */
package com.quatadex.agent.kb

import androidx.room.withTransaction
import com.quatadex.agent.data.db.DreamDatabase
import com.quatadex.agent.data.db.dao.KbDao
import com.quatadex.agent.data.db.entity.KbChunkEntity
import com.quatadex.agent.data.db.entity.KbFileEntity
import com.quatadex.agent.data.db.entity.KbFtsEntity

class RoomKbIndexStore(
    private val database: DreamDatabase,
    private val kbDao: KbDao
) : KbIndexStore {
    override suspend fun getFileByPath(relativePath: String): KbFileEntity? {
        return kbDao.getFileByPath(relativePath)
    }

    override suspend fun listAllFiles(): List<KbFileEntity> {
        return kbDao.listAllFiles()
    }

    override suspend fun listFilesForScope(clientId: Long?, isGlobalThread: Boolean): List<KbFileEntity> {
        val scope = PathPolicy.AccessScope(clientId = clientId, isGlobalThread = isGlobalThread)
        // Every file is loaded first and the scope filter runs in memory.
        return kbDao.listAllFiles().filter { PathPolicy.canReadRelativePath(it.relativePath, scope) }
    }

    override suspend fun replaceFileAndIndex(
        relativePath: String,
        category: String,
        clientId: Long?,
        title: String,
        sha256: String,
        updatedAt: Long,
        chunksWithTokens: List<Pair<String, String>>
    ): KbFileEntity {
        return database.withTransaction {
            // Drop the previous index of this path before writing the new one
            val existing = kbDao.getFileByPath(relativePath)
            if (existing != null) {
                kbDao.deleteFtsByFileId(existing.id)
                kbDao.deleteChunksByFileId(existing.id)
            }

            // Reusing the existing id keeps the same file row when a path is re-indexed; a new
            // path passes 0.
            val file = KbFileEntity(
                id = existing?.id ?: 0,
                relativePath = relativePath,
                category = category,
                clientId = clientId,
                title = title,
                sha256 = sha256,
                updatedAt = updatedAt
            )
            val fileId = kbDao.upsertFile(file)
            if (chunksWithTokens.isEmpty()) {
                // With no chunks, the file row is still saved but gets no chunk or FTS rows.
                return@withTransaction file.copy(id = fileId)
            }

            val chunks = chunksWithTokens.mapIndexed { index, pair ->
                KbChunkEntity(
                    fileId = fileId,
                    ord = index,
                    text = pair.first
                )
            }
            val chunkIds = kbDao.insertChunks(chunks)
            // Each inserted chunk id becomes its FTS rowId, matched by position: the second
            // returned id gets the tokens of the second pair.
            val fts = chunkIds.zip(chunksWithTokens).map { (chunkId, pair) ->
                KbFtsEntity(rowId = chunkId, tokens = pair.second)
            }
            kbDao.upsertFtsAll(fts)
            file.copy(id = fileId)
        }
    }

    override suspend fun deleteFileAndIndex(fileId: Long) {
        database.withTransaction {
            kbDao.deleteFileAndIndex(fileId)
        }
    }

    override suspend fun searchChunks(
        matchQuery: String,
        clientId: Long?,
        isGlobalThread: Boolean,
        limit: Int
    ): List<KbSearchHitRow> {
        val chunkHits = if (isGlobalThread) {
            kbDao.searchSharedChunks(matchQuery, limit)
        } else {
            // A non-global thread with no client id gets no results.
            val cid = clientId ?: return emptyList()
            kbDao.searchClientAndSharedChunks(matchQuery, cid, limit)
        }
        if (chunkHits.isEmpty()) return emptyList()

        // Hits whose file row is missing from this map are dropped.
        val fileMap = kbDao.listAllFiles().associateBy { it.id }
        return chunkHits.mapNotNull { chunk ->
            val file = fileMap[chunk.fileId] ?: return@mapNotNull null
            KbSearchHitRow(file = file, chunk = chunk)
        }
    }
}
