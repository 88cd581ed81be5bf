/*
 * Runs a block over an already obtained response while a sibling watcher coroutine waits for scope
 * cancellation. The watcher starts undispatched, so it is already waiting before the block runs,
 * and it is cancelled once the block returns or throws.
 */
package com.quatadex.agent.llm

import java.util.concurrent.atomic.AtomicBoolean

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.launch

import okhttp3.Call
import okhttp3.Response

private suspend fun <T> CoroutineScope.executeCallWatched(
    call: Call,
    res: Response,
    block: (Response) -> T
): T {
    val finished = AtomicBoolean(false)
    // Cancels the call and closes the response if the scope is cancelled before the block finishes.
    val cancelWatcher = launch(Dispatchers.Unconfined, CoroutineStart.UNDISPATCHED) {
        try {
            awaitCancellation()
        } catch (e: Throwable) {
            if (!finished.get()) {
                call.cancel()
                runCatching { res.close() }
            }
            throw e
        }
    }
    return try {
        val result = block(res)
        finished.set(true)
        result
    } finally {
        // Must be set before the watcher is cancelled, since the watcher's own cancellation would
        // otherwise cancel the call and close the response.
        finished.set(true)
        cancelWatcher.cancel()
    }
}
