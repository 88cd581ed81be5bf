/*
 * Describes one backup as a serializable record of the database entry path, size and SHA-256
 * digest, workspace totals, per-file entries and scope, with companion constants naming the
 * entries it refers to.
 */
package com.quatadex.agent.core.storage

import kotlinx.serialization.Serializable

@Serializable
data class BackupManifest(
    val formatVersion: Int = CURRENT_FORMAT_VERSION,
    val schemaVersion: Int,
    val createdAtMillis: Long,
    val appVersionName: String,
    val dbEntryPath: String = DB_ENTRY_PATH,
    val dbSizeBytes: Long,
    val dbSha256: String,
    val workspaceFileCount: Int,
    val workspaceTotalBytes: Long,
    val files: List<BackupFileEntry> = emptyList(),
    val sourceRoot: String = "",
    // Workspace files that could not be included in the backup.
    val unavailableFiles: List<String> = emptyList(),
    // Which scope this backup covers.
    val backupScope: BackupScope = BackupScope.FULL,
) {
    companion object {
        /**
         * Fills formatVersion in any manifest built without an explicit value.
         */
        const val CURRENT_FORMAT_VERSION = 2
        const val MANIFEST_ENTRY_NAME = "backup_manifest.json"
        const val DB_ENTRY_PATH = "db/quatadex.db"
        /**
         * Workspace entries go under this prefix, kept apart from the database path.
         */
        const val WORKSPACE_ENTRY_PREFIX = "workspace/"
    }
}
