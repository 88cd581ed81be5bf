/*
 * Creates zip backups of the app's data directory and restores them. Every public operation runs
 * on the IO dispatcher and holds one coroutine mutex for its whole length. Each backup entry point
 * picks a target zip and calls writeSnapshotWithFallback, which calls writeSnapshot. That copies
 * the database and the selected data roots into a fresh staging directory, checks the staged
 * database and hands everything to BackupArchiveCodec to write the archive. Restore extracts an
 * archive into staging, prepares and checks the database there, and queues it with
 * RestoreGeneration, then either restarts the app or applies the queued data at once.
 */
package com.quatadex.agent.core.storage

import com.quatadex.agent.core.common.Clock
import com.quatadex.agent.core.common.DefaultDispatchersProvider
import com.quatadex.agent.core.common.DispatchersProvider
import com.quatadex.agent.core.common.SystemWallClock
import com.quatadex.agent.core.log.AppLogger
import java.io.File
import java.io.IOException
import java.io.InputStream
import java.nio.file.Files
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale
import java.util.UUID
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * maxFullBackupBytes caps the database size plus the size of all copied files, and is also passed
 * to snapshot preparation and to the archive writer. maxLocalBackupsToKeep caps how many zips stay
 * in backupsDir.
 */
class BackupManager(
    private val dataPaths: DataPaths,
    private val dbAdapter: DbBackupAdapter,
    private val publicDownloadExporter: PublicDownloadExporter,
    private val appRestarter: AppRestarter,
    private val dispatchers: DispatchersProvider = DefaultDispatchersProvider(),
    private val clock: Clock = SystemWallClock,
    private val appLogger: AppLogger? = null,
    private val appVersionName: String = "1.0.0-preview3",
    private val maxLocalBackupsToKeep: Int = DEFAULT_LOCAL_BACKUPS_TO_KEEP,
    private val maxFullBackupBytes: Long = BackupArchiveCodec.DEFAULT_MAX_EXTRACT_BYTES,
) {
    /**
     * One lock per instance means backups and restores on this manager never overlap. It also
     * stops newStage from deleting a staging directory that another job on this instance is still
     * using.
     */
    private val mutex = Mutex()

    /**
     * getOrThrow rethrows an export failure before pruning runs, so a failed export still leaves
     * its local zip in place. The new zip has the newest modification time, so the prune after
     * export keeps it.
     */
    suspend fun backupToPublicDownloads(
        scope: BackupScope = BackupScope.FULL,
        filePrefix: String = DEFAULT_MANUAL_BACKUP_PREFIX,
        fallbackToCoreOnLimit: Boolean = false,
    ): BackupExportResult = withContext(dispatchers.io) {
        mutex.withLock {
            val outputFile = newLocalZip(filePrefix)
            val manifest = writeSnapshotWithFallback(
                targetZip = outputFile,
                preferredScope = scope,
                fallbackToCoreOnLimit = fallbackToCoreOnLimit,
            )
            val uri = publicDownloadExporter.exportZipToDownloads(
                sourceZip = outputFile,
                displayFileName = outputFile.name,
            ).getOrThrow()
            pruneOldLocalZipBackups()
            BackupExportResult(localZipFile = outputFile, publicDisplayPath = uri, manifest = manifest)
        }
    }

    /**
     * Works like the manual backup, but it always falls back to CORE when a limit is hit. It also
     * trims public backups with the auto prefix down to the newest maxPublicAutoBackupsToKeep.
     */
    suspend fun backupAutoToPublicDownloads(
        maxPublicAutoBackupsToKeep: Int = DEFAULT_AUTO_BACKUPS_TO_KEEP,
    ): BackupExportResult = withContext(dispatchers.io) {
        mutex.withLock {
            val outputFile = newLocalZip(DEFAULT_AUTO_BACKUP_PREFIX)
            val manifest = writeSnapshotWithFallback(
                targetZip = outputFile,
                preferredScope = BackupScope.FULL,
                fallbackToCoreOnLimit = true,
            )
            val uri = publicDownloadExporter.exportZipToDownloads(
                sourceZip = outputFile,
                displayFileName = outputFile.name,
            ).getOrThrow()
            val prunedCount = publicDownloadExporter.pruneOldPublicBackups(
                prefix = DEFAULT_AUTO_BACKUP_PREFIX,
                keepLatest = maxPublicAutoBackupsToKeep,
            )
            // Logs only when public pruning actually removed at least one file.
            if (prunedCount > 0) {
                appLogger?.i(
                    "BackupManager",
                    "已清理公共下载目录 $prunedCount 份旧自动备份（保留最近 $maxPublicAutoBackupsToKeep 份）",
                )
            }
            pruneOldLocalZipBackups()
            BackupExportResult(localZipFile = outputFile, publicDisplayPath = uri, manifest = manifest)
        }
    }

    /**
     * Writes a local zip only, with no public export, and returns that file to the caller.
     */
    suspend fun createBackupBeforeUpdate(fallbackToCoreOnLimit: Boolean = true): File =
        withContext(dispatchers.io) {
            mutex.withLock {
                val outputFile = newLocalZip(DEFAULT_PRE_UPDATE_BACKUP_PREFIX)
                writeSnapshotWithFallback(
                    targetZip = outputFile,
                    preferredScope = BackupScope.FULL,
                    fallbackToCoreOnLimit = fallbackToCoreOnLimit,
                )
                pruneOldLocalZipBackups()
                outputFile
            }
        }

    /**
     * Names follow the pattern prefix_yyyyMMdd_HHmmss_uuid.zip. The random UUID gives two backups
     * made in the same second different names.
     */
    private fun newLocalZip(prefix: String): File {
        val ts = FILE_TS_FORMATTER.format(Instant.ofEpochMilli(clock.nowMillis()))
        return File(dataPaths.backupsDir, "${prefix}_${ts}_${UUID.randomUUID()}.zip")
    }

    /**
     * Writes to a file the caller chooses, with no export and no pruning, and returns the archive
     * manifest.
     */
    suspend fun createBackupToFile(
        targetZipFile: File,
        scope: BackupScope = BackupScope.FULL,
        fallbackToCoreOnLimit: Boolean = false,
    ): BackupManifest = withContext(dispatchers.io) {
        mutex.withLock {
            writeSnapshotWithFallback(
                targetZip = targetZipFile,
                preferredScope = scope,
                fallbackToCoreOnLimit = fallbackToCoreOnLimit,
            )
        }
    }

    /**
     * Retries with CORE, into the same targetZip, only when all three conditions hold: fallback is
     * enabled, the preferred scope is FULL, and the error is a capacity exception or an
     * IOException whose message contains the space-shortage text. For example, a FULL backup with
     * fallback on that passes the byte cap is written a second time as CORE. Every other
     * combination rethrows the original error.
     */
    private suspend fun writeSnapshotWithFallback(
        targetZip: File,
        preferredScope: BackupScope,
        fallbackToCoreOnLimit: Boolean,
    ): BackupManifest {
        try {
            return writeSnapshot(targetZip = targetZip, scope = preferredScope)
        } catch (error: Throwable) {
            if (!fallbackToCoreOnLimit ||
                preferredScope != BackupScope.FULL ||
                !(error is BackupCapacityExceededException ||
                    (error is IOException && error.message?.contains("空间不足") == true))
            ) {
                throw error
            }
            appLogger?.w(
                "BackupManager",
                "全量备份超出体积/空间限制（${error.message}），自动降级为核心数据备份（CORE）以保障数据与升级畅通",
            )
            return writeSnapshot(targetZip = targetZip, scope = BackupScope.CORE)
        }
    }

    /**
     * Before creating a new staging directory, clears retired restore generations and deletes any
     * leftover backup-job- directories; check fails the job if one cannot be removed. The new temp
     * directory is wrapped in DataPaths, so dbFile, workspaceDir and the other paths resolve
     * inside staging.
     */
    private fun newStage(): DataPaths {
        dataPaths.ensureDirectories()
        RestoreGeneration.cleanupRetired(dataPaths)
        dataPaths.stagingDir.listFiles()
            ?.filter { it.name.startsWith("backup-job-") }
            ?.forEach { residue ->
                check(residue.deleteRecursively()) { "无法清理上次未完成的临时备份" }
            }
        return Files.createTempDirectory(
            dataPaths.stagingDir.toPath(),
            "backup-job-",
        ).toFile().let(::DataPaths)
    }

    /**
     * The staging copy is deleted in the finally block, whether archiving succeeds or throws.
     */
    private suspend fun writeSnapshot(
        targetZip: File,
        scope: BackupScope = BackupScope.FULL,
    ): BackupManifest {
        val coreOnly = scope == BackupScope.CORE
        val staging = newStage().ensureDirectories()
        // Set inside the capture callback from prepareSnapshot's result, then recorded in the
        // archive as unavailableFiles.
        var deferredExternalFiles = emptyList<String>()
        try {
            // All file copying happens inside the captureFiles callback passed to
            // dbAdapter.capture, and that call is wrapped in BackupPublication.capture.
            BackupPublication.capture {
                dbAdapter.capture(
                    paths = dataPaths,
                    captureFiles = {
                        require(dataPaths.dbFile.isFile && dataPaths.dbFile.length() > 0L) {
                            "主数据库不存在"
                        }
                        var estimatedBytes = dataPaths.dbFile.length()
                        if (estimatedBytes > maxFullBackupBytes) {
                            // Checked before any copying starts. A capacity exception here can
                            // trigger the CORE fallback, but CORE still includes the database, so
                            // the retry fails again.
                            throw BackupCapacityExceededException("数据库体积超过备份上限")
                        }
                        BackupReferences.copySynced(dataPaths.dbFile, staging.dbFile)
                        var entries = 1
                        val roots = if (coreOnly) {
                            // CORE leaves out inbox_media.
                            listOf("workspace", "exports")
                        } else {
                            listOf("workspace", "inbox_media", "exports")
                        }
                        roots.forEach { root ->
                            val source = File(dataPaths.rootDir, root)
                            // The exports filter runs before the size and entry counters, so
                            // skipped files never count toward the caps.
                            BackupArchiveCodec.collectRelativeFiles(source).forEach { (file, relativePath) ->
                                if (root == "exports") {
                                    if (coreOnly) {
                                        // CORE keeps only sketch_history.json, and only when it
                                        // sits directly under exports.
                                        if (relativePath != "sketch_history.json") return@forEach
                                    } else {
                                        // 只收录导出产物与 sketch_history.json
                                        val isArtifact = file.extension.lowercase(Locale.ROOT) in
                                            setOf("png", "jpg", "jpeg", "webp", "pdf", "xlsx")
                                        // The extension check ignores case: a.PNG is kept and
                                        // notes.txt is skipped.
                                        val isSketchHistory = relativePath == "sketch_history.json"
                                        if (!isArtifact && !isSketchHistory) return@forEach
                                    }
                                }
                                // estimatedBytes starts at the database size and entries starts at
                                // 1 for the database. With a 100 MB cap and a 60 MB database,
                                // copying a 50 MB workspace file brings the total to 110 MB and
                                // aborts the backup.
                                estimatedBytes += file.length()
                                entries += 1
                                if (estimatedBytes > maxFullBackupBytes ||
                                    entries > BackupArchiveCodec.MAX_ENTRIES
                                ) {
                                    throw BackupCapacityExceededException("业务数据超过当前备份可恢复上限")
                                }
                                val target = File(File(staging.rootDir, root), relativePath)
                                // Never null, because target always lies under the root folder
                                // inside staging.
                                target.parentFile!!.mkdirs()
                                BackupReferences.copySynced(file, target)
                            }
                        }
                        deferredExternalFiles = dbAdapter.prepareSnapshot(
                            paths = dataPaths,
                            snapshot = staging,
                            coreOnly = coreOnly,
                            maxTotalBytes = maxFullBackupBytes,
                        )
                    }
                )
            }
            // The staged database must pass the quick check before any archive is written.
            validateDatabase(staging.dbFile)
            // Workspace is passed separately; exports are archived in both scopes, inbox media
            // only in FULL.
            val exportedDirectories = if (coreOnly) {
                listOf(staging.exportsDir)
            } else {
                listOf(staging.inboxMediaDir, staging.exportsDir)
            }
            return BackupArchiveCodec.writeBackupArchive(
                dbSnapshotFile = staging.dbFile,
                workspaceDir = staging.workspaceDir,
                targetZipFile = targetZip,
                schemaVersion = 1,
                createdAtMillis = clock.nowMillis(),
                appVersionName = appVersionName,
                extraRoots = exportedDirectories,
                sourceRoot = dataPaths.rootDir.absolutePath,
                unavailableFiles = deferredExternalFiles,
                maxTotalBytes = maxFullBackupBytes,
                backupScope = scope,
            )
        } finally {
            staging.rootDir.deleteRecursively()
        }
    }

    /**
     * The adapter's quick-check result must equal "ok", ignoring case; otherwise an
     * IllegalStateException carries the result text.
     */
    private fun validateDatabase(file: File) {
        val integrity = dbAdapter.verifySqliteQuickCheck(file)
        check(integrity.equals("ok", ignoreCase = true)) { "数据库完整性校验失败：$integrity" }
    }

    /**
     * Counts every zip in backupsDir whatever its prefix, so manual, auto and pre-update backups
     * share one limit. With 8 zips and a limit of 6, the 2 oldest by modification time are
     * deleted, and delete failures are ignored.
     */
    private fun pruneOldLocalZipBackups() {
        val zips = dataPaths.backupsDir
            .listFiles { file -> file.isFile && file.name.endsWith(".zip", ignoreCase = true) }
            .orEmpty()
            .sortedByDescending { it.lastModified() }
        if (zips.size <= maxLocalBackupsToKeep) return
        zips.drop(maxLocalBackupsToKeep).forEach { file ->
            runCatching { file.delete() }
        }
    }

    suspend fun restoreFromZipStream(
        zipStream: InputStream,
        restartAfterRestore: Boolean = true,
    ): BackupRestoreResult = withContext(dispatchers.io) {
        mutex.withLock {
            // Refuses to start while an earlier restore is still queued.
            check(!RestoreGeneration.isPending(dataPaths)) { "已有待恢复的数据，请先重新启动" }
            val staging = newStage()
            try {
                val result = BackupArchiveCodec.extractAndValidate(
                    zipInputStream = zipStream,
                    stagingRestoreDir = staging.rootDir,
                    maxSupportedSchemaVersion = 1,
                )
                // Only schema version 1 passes this check.
                require(
                    result.manifest.schemaVersion <= 1 &&
                        result.manifest.schemaVersion >= 1
                ) {
                    "不支持的数据库版本 v${result.manifest.schemaVersion}（当前应用最高支持 v1）"
                }
                val prepared = dbAdapter.prepareAndMigrateStagedDatabase(
                    stagedDbFile = staging.dbFile,
                    manifestSchemaVersion = result.manifest.schemaVersion,
                )
                // Migration or preparation must report "ok" before any files are queued.
                check(prepared.equals("ok", ignoreCase = true)) { "数据库完整性或迁移校验失败：$prepared" }
                // Creates these directories even when the archive had none, as with a CORE
                // archive, which has no inbox media.
                staging.inboxMediaDir.mkdirs()
                staging.exportsDir.mkdirs()
                // Merges the files the archive listed as unavailable with those the adapter
                // reports, with duplicates removed.
                val unavailable = (result.manifest.unavailableFiles +
                    dbAdapter.prepareRestore(dataPaths, staging, result.manifest)).distinct()
                validateDatabase(staging.dbFile)
                // The manifest is removed from staging before queueing, so it is not installed
                // with the data. check fails if the file is missing.
                check(File(staging.rootDir, "backup_manifest.json").delete())
                RestoreGeneration.queue(dataPaths, staging.rootDir, unavailable)
                // If the restart throws, the error is only logged, the restore stays queued, and
                // the result still reports pendingRestart as true.
                if (restartAfterRestore) {
                    try {
                        appRestarter.restartApp()
                    } catch (restartError: Exception) {
                        // 恢复任务已排队，自动重启失败时只记录日志
                        appLogger?.w(
                            "BackupManager",
                            "恢复任务已保存，请手动重新打开应用（${restartError.javaClass.simpleName}）",
                        )
                    }
                } else {
                    // In-place path: closes the live database, then applies the queued generation
                    // immediately. Any outcome other than APPLIED throws.
                    dbAdapter.closeDatabaseForRestore()
                    check(
                        RestoreGeneration.recoverAtStartup(dataPaths) {
                            dbAdapter.verifyInstalled(it)
                        } == RestoreGeneration.Outcome.APPLIED
                    ) { "恢复失败，已回到上一份完整资料" }
                }
                // quickCheckResult can be fixed at "ok" because every earlier check throws on any
                // other result.
                BackupRestoreResult(
                    manifest = result.manifest,
                    restoredDbFile = dataPaths.dbFile,
                    restoredWorkspaceDir = dataPaths.workspaceDir,
                    quickCheckResult = "ok",
                    unavailableFiles = unavailable,
                    pendingRestart = restartAfterRestore,
                )
            } finally {
                staging.rootDir.deleteRecursively()
            }
        }
    }

    /**
     * The auto prefix is also the match key when pruning public backups.
     */
    companion object {
        const val DEFAULT_MANUAL_BACKUP_PREFIX = "DreamFlutterMobile_Backup"
        const val DEFAULT_AUTO_BACKUP_PREFIX = "DreamFlutterMobile_AutoBackup"
        const val DEFAULT_PRE_UPDATE_BACKUP_PREFIX = "DreamFlutterMobile_PreUpdate"
        /** App 内置 ZIP 历史默认保留份数 */
        const val DEFAULT_LOCAL_BACKUPS_TO_KEEP = 6
        /** 公共下载目录自动备份默认保留份数 */
        const val DEFAULT_AUTO_BACKUPS_TO_KEEP = 6
        /**
         * Uses the system default time zone at second precision.
         */
        private val FILE_TS_FORMATTER =
            DateTimeFormatter.ofPattern("yyyyMMdd_HHmmss").withZone(ZoneId.systemDefault())
    }
}
