/*
 * Defines the database hooks that backup and restore code calls: capture runs
 * checkpointWalTruncate before the caller's file-copy lambda, and the validation defaults all go
 * through verifySqliteQuickCheck. By default, snapshot and restore preparation return empty lists.
 */
package com.quatadex.agent.core.storage

interface DbBackupAdapter {
    suspend fun capture(paths: DataPaths, captureFiles: () -> Unit) {
        checkpointWalTruncate()
        captureFiles()
    }

    fun prepareSnapshot(paths: DataPaths, snapshot: DataPaths): List<String> = emptyList()

    /**
     * This overload ignores coreOnly and maxTotalBytes (default 2 GiB, 2 × 1024 × 1024 × 1024
     * bytes) and delegates to the two-argument version.
     */
    fun prepareSnapshot(
        paths: DataPaths,
        snapshot: DataPaths,
        coreOnly: Boolean,
        maxTotalBytes: Long = 2L * 1024L * 1024L * 1024L,
    ): List<String> = prepareSnapshot(paths, snapshot)

    fun prepareRestore(paths: DataPaths, staged: DataPaths, manifest: BackupManifest): List<String> = emptyList()

    suspend fun checkpointWalTruncate()

    fun closeDatabaseForRestore()

    fun verifySqliteQuickCheck(dbFile: java.io.File): String

    fun verifyInstalled(dbFile: java.io.File) {
        if (verifySqliteQuickCheck(dbFile) != "ok") {
            throw IllegalStateException("Check failed.")
        }
    }

    fun prepareAndMigrateStagedDatabase(stagedDbFile: java.io.File, manifestSchemaVersion: Int): String =
        verifySqliteQuickCheck(stagedDbFile)
}
