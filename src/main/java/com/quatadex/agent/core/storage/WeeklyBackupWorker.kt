/*
 * Runs scheduled automatic backups through WorkManager, looking up its collaborators from Koin
 * each time it runs. It prefers AutoBackupCoordinator and turns each of its outcomes into a
 * WorkManager Result. When no coordinator is registered, it falls back to BackupManager's
 * public-Downloads backup. Failures retry with backoff until the attempt limit is reached, and
 * schedule registers the single periodic request.
 */
package com.quatadex.agent.core.storage

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import com.quatadex.agent.core.log.AppLogger
import java.util.concurrent.TimeUnit
import org.koin.core.context.GlobalContext

/** App-level 12h backup scheduler. */
class WeeklyBackupWorker(appContext: Context, workerParams: WorkerParameters) : CoroutineWorker(appContext, workerParams) {
    override suspend fun doWork(): Result {
        // If Koin has not started yet, the worker retries instead of failing, so an early run is
        // not lost.
        val koin = GlobalContext.getOrNull() ?: return Result.retry()
        val coordinator = koin.getOrNull<AutoBackupCoordinator>()
        val logger = koin.getOrNull<AppLogger>()
        // Fallback when no coordinator is registered.
        if (coordinator == null) {
            val manager = koin.getOrNull<BackupManager>() ?: return Result.retry()
            return try {
                val result = manager.backupAutoToPublicDownloads()
                logger?.i(TAG, "12小时定期自动备份完成：${result.publicDisplayPath}")
                Result.success()
            } catch (error: Throwable) {
                logger?.w(TAG, "12小时定期自动备份失败，将在退避后重试", error)
                // runAttemptCount starts at 0, so the first three runs retry and the run with
                // count 3 fails.
                if (runAttemptCount >= MAX_ATTEMPTS) Result.failure() else Result.retry()
            }
        }
        return when (val outcome = coordinator.runAutoBackupIfDue(true)) {
            is AutoBackupCoordinator.AutoBackupOutcome.Completed -> Result.success()
            // Skips count as success, so WorkManager does not retry them and simply waits for the
            // next period.
            AutoBackupCoordinator.AutoBackupOutcome.SkippedNoDatabase -> Result.success()
            AutoBackupCoordinator.AutoBackupOutcome.SkippedNotDue -> Result.success()
            is AutoBackupCoordinator.AutoBackupOutcome.Failed -> {
                logger?.w(TAG, "12小时定期自动备份失败，将在退避后重试", outcome.error)
                if (runAttemptCount >= MAX_ATTEMPTS) Result.failure() else Result.retry()
            }
        }
    }

    companion object {
        const val UNIQUE_WORK_NAME = "quatadex_weekly_backup"
        private const val TAG = "AutoBackupWorker"
        private const val MAX_ATTEMPTS = 3
        const val REPEAT_INTERVAL_HOURS = 12L
        const val FLEX_INTERVAL_HOURS = 2L
        fun schedule(context: Context) {
            // Each 12-hour period may run within its last 2 hours.
            val req = PeriodicWorkRequestBuilder<WeeklyBackupWorker>(REPEAT_INTERVAL_HOURS, TimeUnit.HOURS, FLEX_INTERVAL_HOURS, TimeUnit.HOURS).build()
            // The unique name with UPDATE keeps a single periodic request, so repeated schedule
            // calls update it instead of adding duplicates.
            WorkManager.getInstance(context).enqueueUniquePeriodicWork(UNIQUE_WORK_NAME, ExistingPeriodicWorkPolicy.UPDATE, req)
        }
    }
}
