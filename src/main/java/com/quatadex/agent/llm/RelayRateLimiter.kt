/*
 * Limits relay requests in two stages: first a concurrency permit, then a rate slot from a sliding
 * window of recent start times. The suspend-block path and the Flow path both take permits first
 * and wait for a rate slot while holding them. Both release the permits in finally, so a failed or
 * cancelled call frees its slots. Background requests must pass both semaphores and face a lower
 * rate limit.
 */
package com.quatadex.agent.llm

import com.quatadex.agent.core.common.Clock
import com.quatadex.agent.core.common.SystemWallClock
import com.quatadex.agent.llm.dto.RequestPriority
import kotlin.collections.ArrayDeque
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withLock

/**
 * 中转站槽位：总并发上限 + 后台并发上限 + 滑动窗口软 RPM。
 */
class RelayRateLimiter(
    maxConcurrency: Int = DEFAULT_MAX_CONCURRENCY,
    maxBackgroundConcurrency: Int = DEFAULT_MAX_BACKGROUND_CONCURRENCY,
    private val softRpmLimit: Int = DEFAULT_SOFT_RPM_LIMIT,
    private val windowMs: Long = 60_000L,
    private val clock: Clock = SystemWallClock
) {
    private val totalMax: Int = maxConcurrency.coerceAtLeast(1)
    /**
     * Clamped to 1..totalMax, so arguments 4 and 9 give a background cap of 4.
     */
    private val bgMax: Int = maxBackgroundConcurrency.coerceIn(1, totalMax)

    private val totalSemaphore = Semaphore(totalMax)
    private val bgSemaphore = Semaphore(bgMax)
    private val rpmMutex = Mutex()
    private val requestTimestamps = ArrayDeque<Long>()

    /**
     * 非流式：整段持槽。
     */
    suspend fun <T> withPermit(priority: RequestPriority, block: suspend () -> T): T {
        acquire(priority)
        try {
            awaitSoftRpmSlot(priority)
            return block()
        } finally {
            release(priority)
        }
    }

    /**
     * Permits are taken only when the returned Flow is collected and are held until upstream
     * finishes, so a long stream keeps its slot the whole time.
     */
    fun <T> wrapFlow(priority: RequestPriority, upstream: () -> Flow<T>): Flow<T> = flow {
        acquire(priority)
        try {
            awaitSoftRpmSlot(priority)
            upstream().collect { emit(it) }
        } finally {
            release(priority)
        }
    }

    private suspend fun acquire(priority: RequestPriority) {
        // The background permit is taken before the total permit. If waiting for the total one
        // fails, for example on cancellation, the background permit is returned so the counts stay
        // balanced.
        if (priority == RequestPriority.BACKGROUND) {
            bgSemaphore.acquire()
            try {
                totalSemaphore.acquire()
            } catch (t: Throwable) {
                bgSemaphore.release()
                throw t
            }
        } else {
            totalSemaphore.acquire()
        }
    }

    private fun release(priority: RequestPriority) {
        // Mirrors acquire: background requests return both permits.
        totalSemaphore.release()
        if (priority == RequestPriority.BACKGROUND) {
            bgSemaphore.release()
        }
    }

    private suspend fun awaitSoftRpmSlot(priority: RequestPriority) {
        // A limit of zero or below turns off rate waiting.
        if (softRpmLimit <= 0) return
        while (true) {
            var waitMs = 0L
            rpmMutex.withLock {
                val now = clock.nowMillis()
                // Drops start times at least windowMs old, so the deque holds only starts inside
                // the window, oldest first.
                while (requestTimestamps.isNotEmpty() && (now - requestTimestamps.first()) >= windowMs) {
                    requestTimestamps.removeFirst()
                }
                // 后台请求的软上限比前台低 3（至少为 1）
                val effectiveLimit = when (priority) {
                    // With the default of 20, background requests get 17; a limit of 3 gives 1.
                    RequestPriority.BACKGROUND -> (softRpmLimit - 3).coerceAtLeast(1)
                    else -> softRpmLimit
                }
                if (requestTimestamps.size < effectiveLimit) {
                    // The slot is counted when it is granted, before the request runs.
                    requestTimestamps.addLast(now)
                    waitMs = 0L
                } else {
                    val oldest = requestTimestamps.first()
                    // Waits until the oldest start leaves the window, clamped to 25–2000 ms; a
                    // start 59,990 ms old in a 60,000 ms window gives 10, raised to 25.
                    waitMs = (windowMs - (now - oldest)).coerceIn(25L, 2_000L)
                }
            }
            if (waitMs <= 0L) break
            // Sleeps outside the mutex so other callers can check meanwhile, but concurrency
            // permits stay held.
            delay(waitMs)
        }
    }

    companion object {
        const val DEFAULT_MAX_CONCURRENCY: Int = 4
        const val DEFAULT_MAX_BACKGROUND_CONCURRENCY: Int = 2
        const val DEFAULT_SOFT_RPM_LIMIT: Int = 20
    }
}
