/*
 * Decides, before a SQLite file is opened, whether a pre-migration backup is needed, and if so
 * produces one that has passed quick_check. prepareForOpen drives everything: a read-only version
 * probe, a snapshot copied under a write-blocking transaction through a synced temp file and an
 * atomic rename, an integrity check on the copy, then pruning by stamped name. The helpers share
 * only the constructor's paths, clock and retention count.
 */
package com.quatadex.agent.data.db

import android.database.sqlite.SQLiteDatabase
import com.quatadex.agent.core.common.Clock
import com.quatadex.agent.core.common.SystemWallClock
import com.quatadex.agent.core.storage.BackupSqlite
import com.quatadex.agent.core.storage.DataPaths
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.time.Instant
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter

/**
 * 打开数据库前的 **DB 启动闸门**。
 *
 * 任何已存在且 `user_version < targetVersion` 的主库，在迁移之前由本类执行：
 *
 * **只读预读 `PRAGMA user_version` → `PRAGMA wal_checkpoint(TRUNCATE)` → `beginTransactionNonExclusive` 下原子复制 → `PRAGMA quick_check`。**
 *
 * **原则：任何步骤失败 → 抛异常。**
 *
 * 返回值 [DbBootstrapResult] 描述本次处理结果。
 */
class DbBootstrap(
    private val dbFile: File,
    private val backupsDir: File,
    private val clock: Clock = SystemWallClock,
    private val maxBackupsToKeep: Int = DEFAULT_MAX_BACKUPS,
) {

    /** 便捷构造：从 DataPaths 取 dbFile / backupsDir。 */
    constructor(
        dataPaths: DataPaths,
        clock: Clock = SystemWallClock,
        maxBackupsToKeep: Int = DEFAULT_MAX_BACKUPS,
    ) : this(dataPaths.dbFile, dataPaths.backupsDir, clock, maxBackupsToKeep)

    companion object {
        // UTC with milliseconds in fixed-width fields, so stamped names sort chronologically as
        // plain strings.
        private val TS_FORMATTER =
            DateTimeFormatter.ofPattern("yyyyMMdd_HHmmss_SSS").withZone(ZoneOffset.UTC)

        /** 滚动保留最近 N 份迁移前备份。 */
        const val DEFAULT_MAX_BACKUPS: Int = 3

        // Group 1 is the sort key; leftover .db.tmp files fail the match and are never pruned.
        private val BACKUP_FILE_REGEX = Regex("""^pre_v\d+_v\d+_(.+)\.db$""")
    }

    /**
     * Example: with the default target 1, every existing file yields UpToDate because its version
     * is either 0 or at least 1; a backup needs 1 ≤ stored version < target.
     */
    fun prepareForOpen(targetVersion: Int = 1): DbBootstrapResult {
        if (!dbFile.exists() || dbFile.length() == 0L) {
            return DbBootstrapResult.FreshInstall
        }
        val sourceVersion = readUserVersionReadOnly(dbFile)
        // fresh 库（0）或者已是最新版本：都不做备份。
        if (sourceVersion <= 0 || sourceVersion >= targetVersion) {
            return DbBootstrapResult.UpToDate(sourceVersion)
        }

        if (!backupsDir.exists()) backupsDir.mkdirs()
        val backupFile = allocateBackupFile(sourceVersion, targetVersion)
        snapshotBeforeMigration(source = dbFile, target = backupFile)
        // A throwing check still removes the backup and its sidecars, so a broken copy never
        // counts toward retention.
        val quickCheckResult = try {
            runQuickCheck(backupFile)
        } catch (t: Throwable) {
            deleteSqliteFamily(backupFile)
            throw t
        }
        if (!quickCheckResult.equals("ok", ignoreCase = true)) {
            deleteSqliteFamily(backupFile)
            throw IllegalStateException("Backup quick_check failed: $quickCheckResult")
        }

        // Runs only after a verified backup exists, so a failed attempt never deletes older
        // backups.
        pruneOldBackups()
        return DbBootstrapResult.BackedUp(
            oldVersion = sourceVersion,
            targetVersion = targetVersion,
            backupFile = backupFile,
            quickCheckResult = quickCheckResult,
        )
    }

    private fun readUserVersionReadOnly(file: File): Int {
        val db = SQLiteDatabase.openDatabase(file.absolutePath, null, SQLiteDatabase.OPEN_READONLY)
        return try {
            db.rawQuery("PRAGMA user_version", null).use { c ->
                if (c.moveToFirst()) c.getInt(0) else 0
            }
        } finally {
            db.close()
        }
    }

    private fun snapshotBeforeMigration(source: File, target: File) {
        val db: SQLiteDatabase = SQLiteDatabase.openDatabase(
            source.absolutePath, null, SQLiteDatabase.OPEN_READWRITE,
        )
        db.use { d ->
            d.rawQuery("PRAGMA wal_checkpoint(TRUNCATE)", null).use { cur ->
                BackupSqlite.requireCheckpoint(cur)
            }
            // The non-exclusive transaction reserves the write lock, so other connections cannot
            // write during the copy; it ends without being marked successful and rolls back,
            // having written nothing.
            d.beginTransactionNonExclusive()
            try {
                val wal = File(source.path + "-wal")
                // A WAL still over 32 bytes after the checkpoint aborts the snapshot instead of
                // copying a main file that may lack those changes.
                if (wal.exists() && wal.length() > 32L) {
                    error("迁移前仍有未合并的 WAL")
                }
                copyAtomically(source, target)
            } finally {
                d.endTransaction()
            }
        }
    }

    private fun runQuickCheck(backupFile: File): String {
        val db = SQLiteDatabase.openDatabase(
            backupFile.absolutePath, null, SQLiteDatabase.OPEN_READWRITE,
        )
        return try {
            val rows = mutableListOf<String>()
            db.rawQuery("PRAGMA quick_check", null).use { c ->
                while (c.moveToNext()) rows += c.getString(0)
            }
            // No rows becomes "empty" and several rows are newline-joined; only a lone ok passes
            // the caller's check.
            rows.joinToString("\n").ifEmpty { "empty" }
        } finally {
            // Close errors are swallowed so cleanup and the result or original exception still go
            // through; opening read-write may leave -journal, -wal or -shm beside the copy, and
            // these are removed here.
            runCatching { db.close() }
            backupFile.parentFile?.let { parent ->
                val prefix = backupFile.name
                listOf("-journal", "-wal", "-shm").forEach { suffix ->
                    File(parent, prefix + suffix).delete()
                }
            }
        }
    }

    /**
     * Example: versions 1 to 3 at epoch 0 give pre_v1_v3_19700101_000000_000.db; while that name
     * is taken, _1.db, _2.db and so on are tried.
     */
    private fun allocateBackupFile(oldVersion: Int, targetVersion: Int): File {
        val stamp = TS_FORMATTER.format(Instant.ofEpochMilli(clock.nowMillis()))
        val base = "pre_v${oldVersion}_v${targetVersion}_$stamp"
        var file = File(backupsDir, "$base.db")
        var suffix = 1
        while (file.exists()) {
            file = File(backupsDir, "${base}_${suffix}.db")
            suffix++
        }
        return file
    }

    private fun copyAtomically(source: File, target: File) {
        // Kept beside the target so ATOMIC_MOVE stays on one filesystem; a stale temp is removed
        // first, and syncing before the move puts the bytes on storage before the final name
        // appears.
        val tmp = File(backupsDir, "${target.name}.tmp")
        if (tmp.exists()) tmp.delete()
        try {
            FileInputStream(source).use { input ->
                FileOutputStream(tmp).use { output ->
                    input.copyTo(output)
                    output.flush()
                    output.fd.sync()
                }
            }
            Files.move(
                tmp.toPath(),
                target.toPath(),
                StandardCopyOption.ATOMIC_MOVE,
            )
        } finally {
            if (tmp.exists()) tmp.delete()
        }
    }

    private fun pruneOldBackups() {
        // Zero or less keeps every backup.
        if (maxBackupsToKeep <= 0) return
        val candidates = backupsDir
            .listFiles { file -> file.isFile && BACKUP_FILE_REGEX.matches(file.name) }
            ?.toList()
            .orEmpty()
        if (candidates.size <= maxBackupsToKeep) return

        // Newest first by stamp, then modification time and name; a suffixed ..._000_1 outranks
        // its unsuffixed twin. Example: five backups with N = 3 delete the two oldest.
        val sorted = candidates.sortedWith(
            compareByDescending<File> { extractTimestampKey(it.name) }
                .thenByDescending { it.lastModified() }
                .thenByDescending { it.name },
        )
        sorted.drop(maxBackupsToKeep).forEach(::deleteSqliteFamily)
    }

    private fun extractTimestampKey(fileName: String): String {
        return BACKUP_FILE_REGEX.matchEntire(fileName)?.groupValues?.getOrNull(1).orEmpty()
    }

    private fun deleteSqliteFamily(db: File) {
        db.delete()
        File("${db.absolutePath}-wal").delete()
        File("${db.absolutePath}-shm").delete()
        File("${db.absolutePath}-journal").delete()
    }
}
