/*
 * Runs pending inbox Stage2 work in two phases. First it pages through items that are ready for
 * extraction and passes each one to the extractor. Then, only if that phase ended without a pause,
 * cancel, auth or budget stop, it pages through sessions that are ready to archive. Before either
 * phase, a stop check, the paused setting and the large-batch gate can end the run early, and the
 * gate result is published through a state flow that callers can observe or dismiss. Each outcome
 * is added to counters that become the returned summary, and the mutex serializes whole runs.
 */
package com.quatadex.agent.inbox.stage2

import com.quatadex.agent.core.common.Clock
import com.quatadex.agent.core.common.ErrorClass
import com.quatadex.agent.core.common.SystemWallClock
import com.quatadex.agent.core.log.Logger
import com.quatadex.agent.core.settings.SettingsRepository
import com.quatadex.agent.data.db.entity.InboxItemEntity
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Batch Stage2 orchestrator.
 *
 * Behavior summary:
 * - Batch safety gate: when current pending Stage2 queue exceeds 30 items OR 10 PDFs and
 *   the caller did not acknowledge the warning, no model calls are made and a structured
 *   gating state is surfaced (see [Stage2RunSummary.stoppedByLargeBatchGate] and [batchGateState]).
 * - System pause: paused state stops before the next item, without calling the model.
 * - Auth / Budget failures stop the run (no more calls).
 * - Transient failures are counted as deferred.
 * - Content / Cancelled failures are counted as failed.
 */
class InboxStage2Runner(
    private val persistence: Stage2Persistence,
    private val itemExtractor: ItemExtractor,
    private val batchArchiver: BatchArchiver,
    private val settingsRepository: SettingsRepository,
    private val clock: Clock = SystemWallClock,
    private val logger: Logger? = null,
) : Stage2Facade {

    /**
     * Current batch gate state: set when a run is blocked by the gate, reset to the default
     * state when a run passes the gate or the prompt is dismissed.
     */
    private val _batchGateState = MutableStateFlow(Stage2BatchGateState())
    /**
     * Read-only view of the gate flow, so only this class can publish or reset gate states.
     */
    override val batchGateState: StateFlow<Stage2BatchGateState> = _batchGateState.asStateFlow()

    /** 将门禁状态重置为默认值。 */
    override fun dismissBatchGatePrompt() {
        _batchGateState.value = Stage2BatchGateState()
    }

    /**
     * Held for a whole run by runPendingQueue, so two runs never page through the same queue at
     * the same time; evaluateBatchGate itself does not take it.
     */
    private val runMutex = Mutex()

    /**
     * 评估当前门禁状态。不修改队列。
     */
    suspend fun evaluateBatchGate(): Stage2BatchGateState {
        val pendingCount = persistence.countAttributedPendingStage2()
        val pendingPdf = persistence.countAttributedPendingPdfs()
        // The two limits are checked independently, so either one alone trips the gate. For
        // example, 31 items with 0 PDFs trips it, 12 items with 11 PDFs trips it, and 30 items
        // with 10 PDFs does not.
        val overLimit = pendingCount > LARGE_BATCH_ITEM_THRESHOLD ||
            pendingPdf > LARGE_BATCH_PDF_THRESHOLD
        return Stage2BatchGateState(
            requiresConfirmation = overLimit,
            pendingItemsCount = pendingCount,
            pendingPdfCount = pendingPdf,
            reason = if (overLimit) {
                "当前待整理队列共 $pendingCount 条（含 $pendingPdf 份 PDF），" +
                    "超过单批自动整理阈值（$LARGE_BATCH_ITEM_THRESHOLD 条 / " +
                    "$LARGE_BATCH_PDF_THRESHOLD 份 PDF），请确认后继续以防单次产生较高 Token 费用。"
            } else {
                null
            },
        )
    }

    suspend fun runPendingQueue(
        ignoreBatchLimit: Boolean = false,
        isStoppedCheck: () -> Boolean = { false },
    ): Stage2RunSummary = runMutex.withLock {
        // The lock is released when the summary is returned, including on every early return
        // inside the locked body.
        runPendingQueueLocked(ignoreBatchLimit, isStoppedCheck)
    }

    private suspend fun runPendingQueueLocked(
        ignoreBatchLimit: Boolean,
        isStoppedCheck: () -> Boolean,
    ): Stage2RunSummary {
        // Returning here means no settings read, no gate evaluation and no change to the published
        // gate state.
        if (isStoppedCheck()) {
            // 在门禁检查之前先检查取消
            return Stage2RunSummary(stoppedByWorkerCancel = true)
        }
        val settings = settingsRepository.getCurrentSettings()
        if (settings.inboxProcessingPaused) {
            return Stage2RunSummary(stoppedByPause = true)
        }

        // 门禁检查可在单次运行中绕过。
        if (!ignoreBatchLimit) {
            val gateState = evaluateBatchGate()
            if (gateState.requiresConfirmation) {
                // The blocked state is published before returning, so an observer can prompt the
                // user; a later run with ignoreBatchLimit, or any run that passes the gate, clears
                // it again.
                _batchGateState.value = gateState
                return Stage2RunSummary(stoppedByLargeBatchGate = true, batchGateState = gateState)
            }
        }
        // Reached both when the gate passes and when it is bypassed, so a stale prompt from an
        // earlier blocked run is cleared.
        _batchGateState.value = Stage2BatchGateState()

        var itemsExtracted = 0
        var itemsExtractedFromCache = 0
        var sessionsArchived = 0
        var deferred = 0
        var failed = 0
        var stoppedByAuth = false
        var stoppedByBudget = false
        var paused = false
        var cancelled = false

        // Extraction phase: each pass fetches a fresh page at the current time and stops when a
        // page comes back empty, so pages are never cached across passes.
        while (true) {
            if (isStoppedCheck()) { cancelled = true; break }
            val current = settingsRepository.getCurrentSettings()
            if (current.inboxProcessingPaused) { paused = true; break }

            val now = clock.nowMillis()
            val extractable: List<InboxItemEntity> = persistence.listRunnableExtraction(now, PAGE_BATCH_SIZE)
            if (extractable.isEmpty()) break

            var aborted = false
            for (item in extractable) {
                // Stop and pause are rechecked before every item, so a stop or pause takes effect
                // between items instead of only at page boundaries.
                if (isStoppedCheck()) { cancelled = true; aborted = true; break }
                if (settingsRepository.getCurrentSettings().inboxProcessingPaused) {
                    paused = true; aborted = true; break
                }
                // Every outcome is handled: an item waiting for media is left for a later run, and
                // only AUTH or BUDGET ends the phase early.
                when (val outcome = itemExtractor.extractItem(item)) {
                    is ItemExtractionOutcome.Extracted -> {
                        itemsExtracted += 1
                        if (outcome.fromCache) itemsExtractedFromCache += 1
                    }
                    ItemExtractionOutcome.SkippedWaitingMedia -> {
                        // 保持原样；不计入成功/失败。
                    }
                    is ItemExtractionOutcome.DeferredOrFailed -> when (outcome.errorClass) {
                        // This break leaves the for loop, and the aborted flag then leaves the
                        // outer paging loop.
                        ErrorClass.AUTH -> { stoppedByAuth = true; aborted = true; break }
                        ErrorClass.BUDGET -> { stoppedByBudget = true; aborted = true; break }
                        ErrorClass.TRANSIENT -> deferred += 1
                        ErrorClass.CONTENT, ErrorClass.CANCELLED -> failed += 1
                    }
                }
            }
            if (aborted) break
        }

        // Archiving runs only after extraction drained its pages normally. For example, a budget
        // stop on the third item skips archiving entirely.
        if (!paused && !stoppedByAuth && !stoppedByBudget && !cancelled) {
            while (true) {
                if (isStoppedCheck()) { cancelled = true; break }
                val current = settingsRepository.getCurrentSettings()
                if (current.inboxProcessingPaused) { paused = true; break }
                val now = clock.nowMillis()
                // Sessions are paged the same way as items; an empty page ends the phase.
                val readyIds = persistence.listSessionIdsReadyToArchive(now, PAGE_BATCH_SIZE)
                if (readyIds.isEmpty()) break
                var aborted = false
                for (sessionId in readyIds) {
                    if (isStoppedCheck()) { cancelled = true; aborted = true; break }
                    // Unlike extraction, the paused setting is read only once per page here, not
                    // before each session.
                    when (val outcome = batchArchiver.archiveSession(sessionId)) {
                        is BatchArchiveOutcome.Archived -> sessionsArchived += 1
                        is BatchArchiveOutcome.Skipped -> { /* 无变化 */ }
                        is BatchArchiveOutcome.DeferredOrFailed -> when (outcome.errorClass) {
                            ErrorClass.AUTH -> { stoppedByAuth = true; aborted = true; break }
                            ErrorClass.BUDGET -> { stoppedByBudget = true; aborted = true; break }
                            ErrorClass.TRANSIENT -> deferred += 1
                            ErrorClass.CONTENT, ErrorClass.CANCELLED -> failed += 1
                        }
                    }
                }
                if (aborted) break
            }
        }

        // The log line omits the pause and cancel flags, which appear only in the returned
        // summary.
        logger?.i(
            TAG,
            "Stage2 run finished: extracted=$itemsExtracted (cached=$itemsExtractedFromCache), " +
                "archivedSessions=$sessionsArchived, deferred=$deferred, failed=$failed, " +
                "authStop=$stoppedByAuth, budgetStop=$stoppedByBudget",
        )
        // needsWorkManagerRetry is true only when something was deferred and the run was not
        // stopped by auth, pause or budget. A worker cancel does not suppress it, so 2 deferred
        // items plus a cancel still yield true.
        return Stage2RunSummary(
            extractedCount = itemsExtracted,
            cachedHits = itemsExtractedFromCache,
            archivedSessions = sessionsArchived,
            deferredCount = deferred,
            failedContentCount = failed,
            stoppedByPause = paused,
            stoppedByAuthPause = stoppedByAuth,
            stoppedByBudgetLimit = stoppedByBudget,
            stoppedByWorkerCancel = cancelled,
            needsWorkManagerRetry = deferred > 0 && !stoppedByAuth && !paused && !stoppedByBudget,
        )
    }

    /**
     * The thresholds and page size are public, so callers can read the same limits that the gate
     * message reports.
     */
    companion object {
        private const val TAG = "InboxStage2Runner"

        /** 每页读取待处理项目或待归档会话的最大数量。 */
        const val PAGE_BATCH_SIZE = 20

        /** 单批次自动整理阈值；严格大于时触发门禁，相等不触发。 */
        const val LARGE_BATCH_ITEM_THRESHOLD = 30
        /**
         * Compared against the count of attributed pending PDFs, separately from the item
         * threshold.
         */
        const val LARGE_BATCH_PDF_THRESHOLD = 10
    }
}
