/*
 * Lets a caller run a suspending block as one transaction and get back the block's result.
 */
package com.quatadex.agent.quote

interface QuoteTransactionRunner {
    suspend fun <T> runInTransaction(block: suspend () -> T): T
}
