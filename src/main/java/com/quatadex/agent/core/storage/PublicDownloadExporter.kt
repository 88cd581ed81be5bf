package com.quatadex.agent.core.storage

import java.io.File

interface PublicDownloadExporter {
    /**
     * Failures come back inside the Result instead of being thrown.
     */
    fun exportZipToDownloads(sourceZip: File, displayFileName: String): Result<String>

    /**
     * Best-effort removal of older public exports whose names start with [prefix],
     * keeping the newest [keepLatest]; returns how many were deleted.
     */
    fun pruneOldPublicBackups(prefix: String, keepLatest: Int): Int = 0
}
