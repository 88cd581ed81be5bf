/*
 * Runs the pending stage-2 queue as a background job and turns the run summary into a WorkManager
 * result. The runner comes from Koin, and the worker's isStopped flag is passed in so the run can
 * end early on cancellation. If a run ends because of the budget limit and neither pause flag is
 * set, the worker schedules a delayed follow-up job for just after the next local midnight and
 * reports success.
 */
package com.quatadex.agent.inbox.stage2

import android.content.Context
import androidx.work.Constraints
import androidx.work.CoroutineWorker
import androidx.work.Data
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import java.time.Duration
import java.time.ZoneId
import java.time.ZonedDateTime
import java.util.concurrent.TimeUnit
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

class InboxWorker(
    appContext: Context,
    workerParams: WorkerParameters,
) : CoroutineWorker(appContext, workerParams), KoinComponent {
    private val runner: InboxStage2Runner by inject()

    override suspend fun doWork(): Result {
        val ignoreBatchLimit = inputData.getBoolean(KEY_IGNORE_BATCH_LIMIT, false)
        val summary = runner.runPendingQueue(
            ignoreBatchLimit = ignoreBatchLimit,
            isStoppedCheck = { isStopped },
        )
        // If either pause flag is set, no wake-up job is scheduled, and the result is decided by
        // the retry check below.
        if (summary.stoppedByBudgetLimit && !summary.stoppedByPause && !summary.stoppedByAuthPause) {
            val delayMs = computeDelayUntilNextDayMillis()
            val resumeRequest = OneTimeWorkRequestBuilder<InboxWorker>()
                .setInitialDelay(delayMs, TimeUnit.MILLISECONDS)
                .setConstraints(
                    Constraints.Builder()
                        .setRequiredNetworkType(NetworkType.CONNECTED)
                        .build(),
                )
                .setInputData(
                    Data.Builder()
                        .putBoolean(KEY_IGNORE_BATCH_LIMIT, ignoreBatchLimit)
                        .build(),
                )
                .build()
            // The job uses its own unique name, so it is kept apart from the KEEP-policy
            // "inbox-process" job. REPLACE makes each new budget stop reset the pending wake-up
            // instead of adding another one.
            WorkManager.getInstance(applicationContext).enqueueUniqueWork(
                BUDGET_WAKE_WORK_NAME,
                ExistingWorkPolicy.REPLACE,
                resumeRequest,
            )
            return Result.success()
        }
        // Retry is returned when the runner asks for it or when the run ended through the
        // isStopped check.
        return if (summary.needsWorkManagerRetry || summary.stoppedByWorkerCancel) {
            Result.retry()
        } else {
            Result.success()
        }
    }

    /**
     * Targets five minutes past the next local midnight. At 23:50 the delay is 15 minutes. At
     * 00:02 it is 24 h 03 min. On a 25-hour clock-change day, starting at 00:00 would give 25 h 05
     * min, which the clamp cuts to 25 h.
     */
    private fun computeDelayUntilNextDayMillis(): Long {
        val zone = ZoneId.systemDefault()
        val now = ZonedDateTime.now(zone)
        val nextDayStart = now
            .toLocalDate()
            .plusDays(1)
            .atStartOfDay(zone)
            .plusMinutes(5)
        val delay = Duration.between(now, nextDayStart).toMillis()
        return delay.coerceIn(60_000L, 25L * 60L * 60L * 1_000L)
    }

    companion object {
        const val UNIQUE_WORK_NAME = "inbox-process"
        const val BUDGET_WAKE_WORK_NAME = "inbox-process-budget-wake"
        const val KEY_IGNORE_BATCH_LIMIT = "ignore_batch_limit"
    }
}
