/*
 * Sealed result of one batch archive run, so an exhaustive when over it must handle exactly three
 * cases: Archived, DeferredOrFailed and Skipped.
 */
package com.quatadex.agent.inbox.stage2

import com.quatadex.agent.core.common.ErrorClass

sealed interface BatchArchiveOutcome {
    data class Archived(
        val sessionId: String,
        val clientId: Long,
        val relativePath: String,
        val archivedItemCount: Int,
        val writtenCommandCount: Int
    ) : BatchArchiveOutcome

    /**
     * Pairs an error class and message with flags saying whether the worker should stop and
     * whether processing was paused.
     */
    data class DeferredOrFailed(
        val errorClass: ErrorClass,
        val shouldStopWorker: Boolean,
        val pausedProcessing: Boolean,
        val message: String
    ) : BatchArchiveOutcome

    data class Skipped(
        val reason: String
    ) : BatchArchiveOutcome
}
