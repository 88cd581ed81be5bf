/*
 * Immutable result of one stage-two run: item counts, independent flags for each reason the run
 * stopped, whether a WorkManager retry is wanted, and the batch gate state, all defaulting to
 * empty.
 */
package com.quatadex.agent.inbox.stage2

data class Stage2RunSummary(
    val extractedCount: Int = 0,
    val cachedHits: Int = 0,
    val archivedSessions: Int = 0,
    val deferredCount: Int = 0,
    val failedContentCount: Int = 0,
    val stoppedByPause: Boolean = false,
    val stoppedByAuthPause: Boolean = false,
    val stoppedByBudgetLimit: Boolean = false,
    val stoppedByLargeBatchGate: Boolean = false,
    val stoppedByWorkerCancel: Boolean = false,
    val needsWorkManagerRetry: Boolean = false,
    val batchGateState: Stage2BatchGateState = Stage2BatchGateState(),
)
