@file:JvmName("ILinkApiKt")

package com.quatadex.agent.inbox.ilink

import kotlinx.coroutines.CancellableContinuation
import okhttp3.Response

// Closes the response if the continuation was cancelled before it could take it.
fun CancellableContinuation<Response>.deliverResponse(response: Response) {
    // The cancellation lambda receives the resumed value, so closing it releases this response.
    resume(response) { _, value, _ -> value.close() }
}
