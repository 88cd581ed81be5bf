/*
 * Decides whether an automatic backup is due and runs it, with every attempt serialized behind one
 * mutex. Callers either fire and forget through triggerCatchUpIfDueAsync, which launches on the
 * app scope's IO dispatcher, or await runAutoBackupIfDue to get an outcome. A run is skipped when
 * the database file is missing or empty, or, unless forced, when the last recorded backup falls
 * within the interval. A successful export stores its timestamp in settings, and the next due
 * check reads that timestamp.
 */
package com.quatadex.agent.core.storage

import com.quatadex.agent.core.common.Clock
import com.quatadex.agent.core.common.DefaultDispatchersProvider
import com.quatadex.agent.core.common.DispatchersProvider
import com.quatadex.agent.core.common.SystemWallClock
import com.quatadex.agent.core.log.AppLogger
import com.quatadex.agent.core.settings.SettingsRepository
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * 12 小时（可配置）自动备份协调器。
 *
 * 自动备份写到公共下载目录，只保留最新 6 个（可配置）自动备份。
 *
 * 该协调器：
 * - [triggerCatchUpIfDueAsync] 异步调用：若距上次自动备份 >= 间隔则触发备份。
 * - 用 wall-clock 比较间隔。
 *
 * 备份失败不影响正常使用：备份过程中的非取消异常会被捕获并记录到 [AppLogger]。
 */
class AutoBackupCoordinator(
    private val dataPaths: DataPaths,
    private val backupManager: BackupManager,
    private val settingsRepository: SettingsRepository,
    private val appScope: CoroutineScope,
    private val dispatchers: DispatchersProvider = DefaultDispatchersProvider(),
    private val clock: Clock = SystemWallClock,
    private val logger: AppLogger? = null,
    private val intervalMillis: Long = DEFAULT_INTERVAL_MILLIS,
    private val maxPublicAutoBackupsToKeep: Int = BackupManager.DEFAULT_AUTO_BACKUPS_TO_KEEP,
) {
    /**
     * Result of one run; only Completed and Failed mean the export step was reached.
     */
    sealed interface AutoBackupOutcome {
        data object SkippedNoDatabase : AutoBackupOutcome
        data object SkippedNotDue : AutoBackupOutcome
        data class Completed(val exportResult: BackupExportResult) : AutoBackupOutcome
        data class Failed(val error: Throwable) : AutoBackupOutcome
    }

    /**
     * Held across the whole check, export and record sequence, so two overlapping triggers cannot
     * both find the backup due before either records its time.
     */
    private val runMutex = Mutex()

    /**
     * 异步检查并触发到期的备份；调用方不必等待返回值。
     */
    fun triggerCatchUpIfDueAsync() {
        appScope.launch(dispatchers.io) {
            runAutoBackupIfDue(force = false)
        }
    }

    /**
     * 实际执行入口。
     * - [force] = true 跳过间隔判断。
     */
    suspend fun runAutoBackupIfDue(force: Boolean = false): AutoBackupOutcome {
        return runMutex.withLock {
            val primaryDb = dataPaths.dbFile
            // A zero-length file counts as no database, so nothing is exported.
            if (!primaryDb.isFile || primaryDb.length() <= 0L) {
                return@withLock AutoBackupOutcome.SkippedNoDatabase
            }
            val nowMillis = clock.nowMillis()
            if (!force) {
                // If reading settings fails, the value falls back to 0, which makes the backup due
                // instead of blocking it.
                val previousMillis = runCatching {
                    settingsRepository.getCurrentSettings().lastAutoBackupAtMillis
                }.getOrDefault(0L)
                // Skips only when the stored time is not ahead of now; for example, previous
                // 1,000,000 and now 40,000,000 differ by 38,999,000, under 43,200,000, so the run
                // is skipped, but if the clock moved back below previous the backup runs.
                if (previousMillis > 0L && nowMillis >= previousMillis) {
                    if (nowMillis - previousMillis < intervalMillis) {
                        return@withLock AutoBackupOutcome.SkippedNotDue
                    }
                }
            }
            return@withLock try {
                val exportResult = backupManager.backupAutoToPublicDownloads(
                    maxPublicAutoBackupsToKeep = maxPublicAutoBackupsToKeep,
                )
                // Recording failures are swallowed, so the export still reports Completed; the
                // time is read after the export, so it marks when the backup finished.
                runCatching {
                    val recordAt = clock.nowMillis()
                    settingsRepository.recordAutoBackup(
                        timestampMillis = recordAt,
                        displayPath = exportResult.publicDisplayPath,
                        scopeName = exportResult.manifest.backupScope.name,
                    )
                }
                logger?.i(
                    TAG,
                    "12小时自动备份完成（${exportResult.manifest.backupScope.name}）：${exportResult.publicDisplayPath}",
                )
                AutoBackupOutcome.Completed(exportResult)
            } catch (error: CancellationException) {
                throw error
            } catch (error: Throwable) {
                logger?.w(TAG, "12小时自动备份失败（不影响正常使用，稍后重试）", error)
                AutoBackupOutcome.Failed(error)
            }
        }
    }

    companion object {
        private const val TAG = "AutoBackupCoordinator"
        const val DEFAULT_INTERVAL_HOURS: Long = 12L
        /**
         * 12 × 60 × 60 × 1000 = 43,200,000 ms.
         */
        const val DEFAULT_INTERVAL_MILLIS: Long = DEFAULT_INTERVAL_HOURS * 60L * 60L * 1000L
    }
}
