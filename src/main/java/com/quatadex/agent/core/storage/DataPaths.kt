/*
 * Derives every managed folder and the database file from one root directory, by default
 * quatadex_data inside the app's files directory. All paths are fixed at construction.
 * ensureDirectories creates the root and the seven subfolders when missing, and returns the same
 * instance for chaining.
 */
package com.quatadex.agent.core.storage

import android.content.Context
import java.io.File

/**
 * 软件托管数据根目录及子目录（不含 cache/）。
 */
class DataPaths(
    val rootDir: File
) {
    constructor(context: Context) : this(File(context.filesDir, ROOT_DIR_NAME))

    val dbDir: File = File(rootDir, SUBDIR_DB)
    val dbFile: File = File(dbDir, DB_FILE_NAME)
    val workspaceDir: File = File(rootDir, SUBDIR_WORKSPACE)
    val inboxMediaDir: File = File(rootDir, SUBDIR_INBOX_MEDIA)
    val exportsDir: File = File(rootDir, SUBDIR_EXPORTS)
    val backupsDir: File = File(rootDir, SUBDIR_BACKUPS)
    val logsDir: File = File(rootDir, SUBDIR_LOGS)
    val stagingDir: File = File(rootDir, SUBDIR_STAGING)

    /**
     * Built anew on each access; ensureDirectories walks this list, so a folder added here is
     * created along with the others.
     */
    val managedSubdirectories: List<File>
        get() = listOf(
            dbDir,
            workspaceDir,
            inboxMediaDir,
            exportsDir,
            backupsDir,
            logsDir,
            stagingDir
        )

    /**
     * mkdirs results are ignored, so a failure to create a folder is not reported here.
     */
    fun ensureDirectories(): DataPaths {
        if (!rootDir.exists()) rootDir.mkdirs()
        managedSubdirectories.forEach { dir ->
            if (!dir.exists()) dir.mkdirs()
        }
        return this
    }

    companion object {
        const val ROOT_DIR_NAME = "quatadex_data"

        const val SUBDIR_DB = "db"
        const val SUBDIR_WORKSPACE = "workspace"
        const val SUBDIR_INBOX_MEDIA = "inbox_media"
        const val SUBDIR_EXPORTS = "exports"
        const val SUBDIR_BACKUPS = "backups"
        const val SUBDIR_LOGS = "logs"
        const val SUBDIR_STAGING = "staging"

        const val DB_FILE_NAME = "quatadex.db"
    }
}
