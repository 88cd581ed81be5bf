/*
 * Turns OkHttp's asynchronous callback into a coroutine resume: a failure resumes with the
 * IOException unless the continuation was already cancelled.
 */
package com.quatadex.agent.llm

import java.io.IOException

import kotlin.coroutines.resumeWithException

import kotlinx.coroutines.CancellableContinuation

import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

private class AwaitCallback(
    private val cont: CancellableContinuation<Response>
) : Callback {
    override fun onFailure(call: Call, e: IOException) {
        if (cont.isCancelled) return
        cont.resumeWithException(e)
    }

    override fun onResponse(call: Call, response: Response) {
        // If cancellation wins against this resume, the handler closes the undelivered response.
        cont.resume(response) { _, resp, _ ->
            runCatching { resp.close() }
        }
    }
}
