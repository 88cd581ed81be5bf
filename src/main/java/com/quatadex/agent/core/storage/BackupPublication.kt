/*
 * Keeps live writes and backup capture from overlapping. Suspend callers use mutexes: commit holds
 * only the batch mutex, while capture holds it plus the workspace mutex, so capture waits for any
 * running commit and blocks new ones. Blocking callers use a fair read-write lock: publish runs
 * under shared read holds, and snapshot runs under the exclusive write lock.
 */
package com.quatadex.agent.core.storage

import java.util.concurrent.locks.ReentrantReadWriteLock
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Serializes live state changes against backup capture.
 */
object BackupPublication {
    private val lock = ReentrantReadWriteLock(true)
    private val batchPublication = Mutex()
    internal val workspaceCommit = Mutex()

    suspend fun <T> commit(block: suspend () -> T): T = batchPublication.withLock {
        block()
    }

    internal suspend fun <T> capture(block: suspend () -> T): T = batchPublication.withLock {
        workspaceCommit.withLock {
            block()
        }
    }

    fun <T> publish(block: () -> T): T {
        val lock = lock.readLock()
        lock.lock()
        return try {
            block()
        } finally {
            lock.unlock()
        }
    }

    internal fun snapshot(block: () -> Unit) {
        val readLock = lock.readLock()
        // Read holds must be released before upgrading to the write lock.
        val readHolds = if (lock.writeHoldCount == 0) lock.readHoldCount else 0
        repeat(readHolds) { readLock.unlock() }
        val writeLock = lock.writeLock()
        writeLock.lock()
        try {
            block()
        } finally {
            // Taking the read holds back before the write lock is released lets no other writer
            // get in between.
            repeat(readHolds) { readLock.lock() }
            writeLock.unlock()
        }
    }
}
