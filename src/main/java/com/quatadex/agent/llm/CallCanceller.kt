/*
 * Adapts an OkHttp call to a cancellation handler that cancels the call whatever cause it
 * receives.
 */
package com.quatadex.agent.llm

import okhttp3.Call

private class CallCanceller(private val call: Call) : (Throwable?) -> Unit {
    override fun invoke(cause: Throwable?) {
        call.cancel()
    }
}
