package com.quatadex.agent.inbox.ilink

/**
 * Runs [block] as a single transaction and returns its result.
 */
interface InboxTransactionRunner {
    /**
     * The block may suspend, and its return value is passed straight back to the caller.
     */
    suspend fun <T> runInTransaction(block: suspend () -> T): T
}
