package com.quatadex.agent.chat

import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Per-thread locks keyed by `threadId`:
 *
 * - [turnMutexes] guarantees a single in-flight turn per thread (a second turn on the
 *   same thread waits until the running one finishes).
 * - [compactionMutexes] is try-locked separately so two compactions cannot race on the
 *   same thread.
 *
 * Both maps are unbounded — at most one entry per thread used in the current process
 * lifetime.
 */
class ThreadGate {
    private val turnMutexes = ConcurrentHashMap<Long, Mutex>()
    private val compactionMutexes = ConcurrentHashMap<Long, Mutex>()

    /**
     * Mutex is not reentrant, so a nested withTurn on the same thread inside block never resumes.
     */
    suspend fun <T> withTurn(
        threadId: Long,
        block: suspend () -> T,
    ): T = turnMutexes
        .computeIfAbsent(threadId) { Mutex() }
        .withLock { block() }

    /**
     * Returns the mutex already locked, or null when a compaction on this thread holds it; the
     * caller must unlock it when done.
     */
    fun tryCompaction(threadId: Long): Mutex? {
        val mutex = compactionMutexes.computeIfAbsent(threadId) { Mutex() }
        return if (mutex.tryLock()) mutex else null
    }
}
