/*
 * Runs stage-2 inbox processing either as background work through WorkManager or directly in the
 * caller's coroutine, and both paths call the same runner. Background runs go through one uniquely
 * named job that needs a network connection, and the batch-limit flag travels to it as input data.
 * Confirming a large batch dismisses the prompt, runs the queue inline without the limit, and then
 * also requests the background job. The batch gate state is the runner's own flow, exposed without
 * change.
 */
package com.quatadex.agent.inbox.stage2

import android.content.Context
import androidx.work.Constraints
import androidx.work.Data
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager
import com.quatadex.agent.core.settings.SettingsRepository
import kotlinx.coroutines.flow.StateFlow

class InboxStage2Coordinator(
    private val context: Context,
    private val runner: InboxStage2Runner,
    private val settingsRepository: SettingsRepository,
) : InboxStage2Trigger {
    val batchGateState: StateFlow<Stage2BatchGateState> = runner.batchGateState

    override fun enqueueIfNeeded() {
        enqueue(ignoreBatchLimit = false)
    }

    fun enqueue(ignoreBatchLimit: Boolean = false) {
        val input = Data.Builder()
            .putBoolean(InboxWorker.KEY_IGNORE_BATCH_LIMIT, ignoreBatchLimit)
            .build()
        val request = OneTimeWorkRequestBuilder<InboxWorker>()
            .setConstraints(
                Constraints.Builder()
                    .setRequiredNetworkType(NetworkType.CONNECTED)
                    .build(),
            )
            .setInputData(input)
            .build()
        // With the KEEP policy, this call does nothing while an unfinished "inbox-process" job
        // exists, so a new ignoreBatchLimit value is dropped in that case.
        WorkManager.getInstance(context.applicationContext).enqueueUniqueWork(
            InboxWorker.UNIQUE_WORK_NAME,
            WORK_POLICY,
            request,
        )
    }

    suspend fun runManualNow(ignoreBatchLimit: Boolean = false): Stage2RunSummary {
        return runner.runPendingQueue(ignoreBatchLimit = ignoreBatchLimit)
    }

    /**
     * The prompt is dismissed before the run so the gate does not stay open while the unlimited
     * run is in progress.
     */
    suspend fun confirmLargeBatchAndRun(): Stage2RunSummary {
        runner.dismissBatchGatePrompt()
        val summary = runner.runPendingQueue(ignoreBatchLimit = true)
        // Requested after the inline run so background processing can carry on without the limit,
        // but under KEEP it has no effect while a job is still unfinished.
        enqueue(ignoreBatchLimit = true)
        return summary
    }

    fun dismissBatchGatePrompt() {
        runner.dismissBatchGatePrompt()
    }

    suspend fun isPaused(): Boolean = settingsRepository.getCurrentSettings().inboxProcessingPaused

    companion object {
        val WORK_POLICY: ExistingWorkPolicy = ExistingWorkPolicy.KEEP
    }
}
