/*
 * Turns a Stage 2 failure into the next state of an inbox item. classify maps any throwable to an
 * ErrorClass. computeBackoffMillis gives a doubling retry delay. decideForItem combines the class
 * with the item's current stage, status and attempts into a Stage2ErrorAction for the caller to
 * apply. The object holds only constants and no state.
 */
package com.quatadex.agent.inbox.stage2

import com.quatadex.agent.core.common.AppError
import com.quatadex.agent.core.common.ErrorClass
import com.quatadex.agent.data.db.entity.InboxItemEntity
import com.quatadex.agent.llm.HttpErrorClassifier
import java.util.concurrent.CancellationException

object Stage2ErrorPolicy {
    const val MAX_TRANSIENT_RETRIES: Int = 5
    const val DEFAULT_BASE_BACKOFF_MS: Long = 30_000L
    /**
     * Thirty minutes, the cap for a single retry delay.
     */
    const val MAX_BACKOFF_MS: Long = 30 * 60_000L

    fun classify(throwable: Throwable): ErrorClass {
        // Cancellation is rethrown instead of classified, so coroutine cancellation keeps
        // propagating rather than being recorded as an item error.
        if (throwable is CancellationException) throw throwable
        return when (throwable) {
            is AppError -> throwable.errorClass
            else -> HttpErrorClassifier.classifyThrowable(throwable).errorClass
        }
    }

    fun computeBackoffMillis(
        attemptNumber: Int,
        baseBackoffMs: Long = DEFAULT_BASE_BACKOFF_MS,
        maxBackoffMs: Long = MAX_BACKOFF_MS,
    ): Long {
        // Clamping to 1..10 keeps the shift at most 9, so the factor is at most 512, and an
        // attempt of 0 or below counts as the first.
        val safeAttempt = attemptNumber.coerceIn(1, 10)
        val factor = 1L shl (safeAttempt - 1)
        val raw = baseBackoffMs.coerceAtLeast(1L) * factor
        // The cap is never below the base. With defaults, attempt 1 gives 30 s and attempt 3 gives
        // 120 s. Attempt 7 gives 1,920,000 ms, which is capped to 1,800,000 ms.
        return raw.coerceAtMost(maxBackoffMs.coerceAtLeast(baseBackoffMs))
    }

    fun decideForItem(
        item: InboxItemEntity,
        errorClass: ErrorClass,
        nowMillis: Long,
        nextDayMidnightMillis: Long,
        whileExtracting: Boolean,
        baseBackoffMs: Long = DEFAULT_BASE_BACKOFF_MS,
    ): Stage2ErrorAction {
        return when (errorClass) {
            // Auth failures leave the item untouched and ask to pause inbox processing and stop
            // the run.
            ErrorClass.AUTH -> {
                Stage2ErrorAction(
                    errorClass = ErrorClass.AUTH,
                    nextStage = item.stage,
                    nextExtractStatus = item.extractStatus,
                    nextAttempts = item.attempts,
                    nextAttemptAtMillis = item.nextAttemptAt,
                    lastErrorClass = ErrorClass.AUTH.name,
                    pauseInboxProcessing = true,
                    stopCurrentWorkerRun = true,
                )
            }

            // Retry at the next day's midnight, never earlier than now; attempts are not counted.
            ErrorClass.BUDGET -> {
                Stage2ErrorAction(
                    errorClass = ErrorClass.BUDGET,
                    nextStage = item.stage,
                    nextExtractStatus = item.extractStatus,
                    nextAttempts = item.attempts,
                    nextAttemptAtMillis = nextDayMidnightMillis.coerceAtLeast(nowMillis),
                    lastErrorClass = ErrorClass.BUDGET.name,
                    pauseInboxProcessing = false,
                    stopCurrentWorkerRun = true,
                )
            }

            ErrorClass.TRANSIENT -> {
                // With five attempts already used the item fails for good; extract status becomes
                // failed only when the error came during extraction.
                if (item.attempts >= MAX_TRANSIENT_RETRIES) {
                    Stage2ErrorAction(
                        errorClass = ErrorClass.TRANSIENT,
                        nextStage = "failed",
                        nextExtractStatus = if (whileExtracting) "failed" else item.extractStatus,
                        nextAttempts = item.attempts,
                        nextAttemptAtMillis = 0L,
                        lastErrorClass = ErrorClass.TRANSIENT.name,
                        pauseInboxProcessing = false,
                        stopCurrentWorkerRun = false,
                    )
                } else {
                    val nextAttempts = item.attempts + 1
                    // For example, attempts 0 becomes 1 and retries 30 s later, and attempts 4
                    // becomes 5 and waits 480 s.
                    val backoff = computeBackoffMillis(nextAttempts, baseBackoffMs = baseBackoffMs)
                    Stage2ErrorAction(
                        errorClass = ErrorClass.TRANSIENT,
                        nextStage = item.stage,
                        nextExtractStatus = item.extractStatus,
                        nextAttempts = nextAttempts,
                        nextAttemptAtMillis = nowMillis + backoff,
                        lastErrorClass = ErrorClass.TRANSIENT.name,
                        pauseInboxProcessing = false,
                        stopCurrentWorkerRun = false,
                    )
                }
            }

            // Both classes fail the item at once; the action reports CONTENT for either, while
            // lastErrorClass keeps the actual class name.
            ErrorClass.CANCELLED,
            ErrorClass.CONTENT,
            -> {
                Stage2ErrorAction(
                    errorClass = ErrorClass.CONTENT,
                    nextStage = "failed",
                    nextExtractStatus = if (whileExtracting) "failed" else item.extractStatus,
                    nextAttempts = item.attempts + 1,
                    nextAttemptAtMillis = 0L,
                    lastErrorClass = errorClass.name,
                    pauseInboxProcessing = false,
                    stopCurrentWorkerRun = false,
                )
            }
        }
    }
}
