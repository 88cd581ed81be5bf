/*
 * Result of extracting text from one inbox item. The text can be returned, possibly from cache.
 * The item can be skipped while its media is pending. Or the extraction is deferred or fails, with
 * flags for stopping the worker and pausing processing.
 */
package com.quatadex.agent.inbox.stage2

import com.quatadex.agent.core.common.ErrorClass

sealed interface ItemExtractionOutcome {
    data class Extracted(
        val extractedText: String,
        val fromCache: Boolean,
    ) : ItemExtractionOutcome

    data object SkippedWaitingMedia : ItemExtractionOutcome

    data class DeferredOrFailed(
        val errorClass: ErrorClass,
        val shouldStopWorker: Boolean,
        val pausedProcessing: Boolean,
        val message: String,
    ) : ItemExtractionOutcome
}
