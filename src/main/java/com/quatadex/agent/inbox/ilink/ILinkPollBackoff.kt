/*
 * Turns a count of consecutive failures into a retry delay that doubles from 2s up to a 60s cap.
 */
package com.quatadex.agent.inbox.ilink

/** Exponential backoff capped at 60s. */
object ILinkPollBackoff {
    const val MIN_BACKOFF_MS = 2_000L
    const val MAX_BACKOFF_MS = 60_000L

    fun nextDelayMs(consecutiveFailures: Int): Long {
        if (consecutiveFailures <= 0) return 0L
        var delay = MIN_BACKOFF_MS
        // For example, 3 failures double twice, from 2000 to 8000 ms, and no more than 10
        // doublings run.
        repeat((consecutiveFailures - 1).coerceAtMost(10)) {
            if (delay >= MAX_BACKOFF_MS) return MAX_BACKOFF_MS
            delay = (delay * 2).coerceAtMost(MAX_BACKOFF_MS)
        }
        return delay.coerceAtMost(MAX_BACKOFF_MS)
    }
}
