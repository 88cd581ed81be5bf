/*
 * Adapts the Room database to the backup adapter contract, turning its SQLite connection into
 * checkpoint, capture, verification and close steps. Capture checkpoints the WAL, then copies
 * files only inside a non-exclusive transaction once the WAL has shrunk to its header. Snapshot
 * and restore preparation go to BackupReferences, and schema checks and migration go to
 * BackupSqlite. The optional context supplies the cache directory and decides whether Room-level
 * verification runs.
 */
package com.quatadex.agent.core.storage

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import com.quatadex.agent.data.db.DreamDatabase
import java.io.File
import java.io.IOException

class RoomDbBackupAdapter(
    private val database: DreamDatabase,
    private val context: Context? = null,
) : DbBackupAdapter {

    override suspend fun checkpointWalTruncate() {
        database.openHelper.writableDatabase.query("PRAGMA wal_checkpoint(TRUNCATE)").use { cursor ->
            BackupSqlite.requireCheckpoint(cursor)
        }
    }

    override suspend fun capture(paths: DataPaths, captureFiles: () -> Unit) {
        val handle = database.openHelper.writableDatabase
        // Makes up to three checkpoint-and-check rounds, so a writer that keeps refilling the WAL
        // cannot hold capture back forever.
        repeat(3) {
            checkpointWalTruncate()
            // After a TRUNCATE checkpoint the WAL may still hold its header.
            // Capture only once the WAL is no larger than that header, verified
            // under NON_EXCLUSIVE, and keep the transaction open while the files
            // are copied.
            handle.beginTransactionNonExclusive()
            try {
                // File.length() returns 0 for a missing file, so an absent WAL also passes the
                // check.
                val walLength = File("${paths.dbFile.path}-wal").length()
                if (walLength <= SQLITE_WAL_HEADER_BYTES) {
                    BackupPublication.snapshot(captureFiles)
                    // This return leaves capture from inside the inline repeat, and the finally
                    // block still ends the transaction after the files are copied.
                    return
                }
            } finally {
                handle.endTransaction()
            }
        }
        // Reached only when all three rounds found the WAL larger than its header.
        throw IOException("业务资料正在写入，请稍后重新备份")
    }
    override fun prepareSnapshot(paths: DataPaths, snapshot: DataPaths) = BackupReferences.export(paths, snapshot, context?.cacheDir, false)
    override fun prepareSnapshot(paths: DataPaths, snapshot: DataPaths, coreOnly: Boolean, maxTotalBytes: Long) = BackupReferences.export(paths, snapshot, context?.cacheDir, coreOnly, maxTotalBytes)
    override fun prepareRestore(paths: DataPaths, staged: DataPaths, manifest: BackupManifest) = BackupReferences.restore(paths, staged, manifest)
    override fun verifySqliteQuickCheck(dbFile: File): String {
        BackupSqlite.checkSchema(dbFile, database.openHelper.readableDatabase)
        context?.let { BackupSqlite.verifyRoom(it, dbFile) }
        return "ok"
    }
    override fun prepareAndMigrateStagedDatabase(stagedDbFile: File, manifestSchemaVersion: Int): String {
        BackupSqlite.migrateAndVerifyStagedDb(context, stagedDbFile, database.openHelper.readableDatabase, manifestSchemaVersion)
        return "ok"
    }
    override fun verifyInstalled(dbFile: File) {
        // With a context, Room verification alone decides the outcome. Without one, the file is
        // opened directly and must report user_version 1.
        context?.let { BackupSqlite.verifyRoom(it, dbFile); return }
        SQLiteDatabase.openDatabase(dbFile.path, null, SQLiteDatabase.OPEN_READWRITE).use { if (it.version != 1) error("Check failed.") }
    }
    override fun closeDatabaseForRestore() = database.close()

    /**
     * The SQLite WAL file header is 32 bytes.
     */
    private companion object { const val SQLITE_WAL_HEADER_BYTES = 32L }
}
