package com.quatadex.agent.kb

import com.quatadex.agent.data.db.entity.KbFileEntity

/**
 * Lớp lưu trữ file + chunk index của KB.
 */
interface KbIndexStore {
    /**
     * Returns every indexed file regardless of thread scope; use listFilesForScope when results
     * must respect a client or global thread.
     */
    suspend fun listAllFiles(): List<KbFileEntity>
    /**
     * Looks up by path relative to the KB root, as in KbDirEntry.relativePath; null when no file
     * is stored at that path.
     */
    suspend fun getFileByPath(relativePath: String): KbFileEntity?

    /**
     * Lấy các file trong phạm vi của một thread.
     */
    suspend fun listFilesForScope(clientId: Long?, isGlobalThread: Boolean): List<KbFileEntity>

    /**
     * Insert/update một file + chunks. Returns entity sau khi upsert.
     */
    suspend fun replaceFileAndIndex(
        relativePath: String,
        category: String,
        clientId: Long?,
        title: String,
        sha256: String,
        updatedAt: Long,
        chunksWithTokens: List<Pair<String, String>>,
    ): KbFileEntity

    /** Xoá file khỏi DB + index. */
    suspend fun deleteFileAndIndex(fileId: Long)

    /**
     * Tìm các chunk khớp [matchQuery] trong phạm vi thread. Returns rows với chunk + parent file.
     */
    suspend fun searchChunks(
        matchQuery: String,
        clientId: Long?,
        isGlobalThread: Boolean,
        limit: Int,
    ): List<KbSearchHitRow>
}
