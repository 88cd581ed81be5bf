/*
 * Suspends until its coroutine is cancelled. Then, if finished is still false, it cancels the call
 * and closes the response, ignoring any close failure.
 */
package com.quatadex.agent.llm

import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.awaitCancellation
import okhttp3.Call
import okhttp3.Response

private suspend fun OpenAiCompatClient.cancelWatcher(
    finished: AtomicBoolean,
    activeCall: Call,
    activeResponse: Response,
) {
    try {
        awaitCancellation()
    } finally {
        if (!finished.get()) {
            // 先 Call.cancel() 中断请求，再关闭 response 释放连接。
            activeCall.cancel()
            runCatching { activeResponse.close() }
        }
    }
}
