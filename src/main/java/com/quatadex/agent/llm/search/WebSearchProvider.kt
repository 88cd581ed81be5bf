/*
 * Defines the search abstraction plus the HTTP plumbing that providers share. executeSearchRequest
 * enqueues an OkHttp call and suspends until a response arrives. It then reads the body inside a
 * scope whose watcher cancels the call if the coroutine is cancelled mid-read. Non-2xx statuses
 * and blank bodies become AppError; otherwise the body goes to the provider's parser.
 * parseJsonObject turns malformed JSON into AppError.Content. Errors are rethrown so that
 * coroutine cancellation takes precedence over any other failure.
 */
package com.quatadex.agent.llm.search

import com.quatadex.agent.core.common.AppError
import com.quatadex.agent.llm.HttpErrorClassifier
import com.quatadex.agent.llm.SseParser
import java.io.IOException
import java.io.InterruptedIOException
import java.net.SocketTimeoutException
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.coroutines.coroutineContext
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject
import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

/**
 * Web 搜索能力抽象，供工具编排与各 Provider 实现复用。
 */
interface WebSearchProvider {
    suspend fun search(query: String, maxResults: Int = DEFAULT_MAX_RESULTS): WebSearchResult

    companion object {
        const val DEFAULT_MAX_RESULTS = 5
    }
}

internal val JSON_MEDIA_TYPE = "application/json; charset=utf-8".toMediaType()

internal fun parseJsonObject(raw: String, providerLabel: String): JsonObject {
  // Any parse failure, including a top-level array or primitive that is not an object, becomes
  // AppError.Content carrying the parser's message.
  return runCatching { SseParser.defaultJson.parseToJsonElement(raw).jsonObject }
    .getOrElse {
      throw AppError.Content("$providerLabel 返回格式异常：${it.message}", it)
    }
}

internal suspend fun executeSearchRequest(
  httpClient: OkHttpClient,
  request: Request,
  onSuccess: (String) -> WebSearchResult,
): WebSearchResult {
  // This single Call is shared by both cancellation hooks and by the final isCanceled check.
  val call = httpClient.newCall(request)
  try {
    val response =
      suspendCancellableCoroutine<Response> { cont ->
        cont.invokeOnCancellation { call.cancel() }
        call.enqueue(
          object : Callback {
            override fun onFailure(call: Call, e: IOException) {
              // Once the coroutine is cancelled, call.cancel() triggers this callback, and
              // resuming is skipped.
              if (cont.isCancelled) return
              cont.resumeWithException(e)
            }

            override fun onResponse(call: Call, response: Response) {
              // If the coroutine is cancelled before the response is delivered, the handler closes
              // the response so the connection is not leaked.
              cont.resume(response) { _, response, _ ->
                runCatching { response.close() }
              }
            }
          },
        )
      }

    // use closes the response on every path, whether success, error or exception.
    return response.use { res ->
      coroutineScope {
        val finished = AtomicBoolean(false)
        // Cancels the call and closes the response if this scope is cancelled while the body is being read.
        val cancelWatcher =
          launch(Dispatchers.Unconfined, CoroutineStart.UNDISPATCHED) {
            try {
              awaitCancellation()
            } finally {
              // Cancelling the watcher in the finally below also runs this block. The flag stops
              // it from cancelling a call that already finished normally.
              if (!finished.get()) {
                call.cancel()
                runCatching { res.close() }
              }
            }
          }
        try {
          // string() reads the whole body and blocks while doing so; a null body becomes an empty
          // string.
          val body = res.body?.string().orEmpty()
          if (!res.isSuccessful) {
            // Only a numeric Retry-After value is used. An HTTP-date value gives null.
            val retryAfterSeconds = res.header("Retry-After")?.toLongOrNull()
            throw HttpErrorClassifier.classifyHttpStatus(
              statusCode = res.code,
              responseBody = body,
              retryAfterSeconds = retryAfterSeconds,
            )
          }
          // A 2xx reply whose body is empty or whitespace is treated as a transient error.
          if (body.isBlank()) {
            throw AppError.Transient("联网搜索返回空响应体")
          }
          onSuccess(body)
        } finally {
          finished.set(true)
          cancelWatcher.cancel()
        }
      }
    }
  } catch (c: CancellationException) {
    throw c
  } catch (e: AppError) {
    // If the coroutine was cancelled meanwhile, ensureActive throws CancellationException in place
    // of the AppError.
    coroutineContext.ensureActive()
    throw e
  } catch (e: Throwable) {
    coroutineContext.ensureActive()
    // Timeouts go to the classifier ahead of the isCanceled check, because SocketTimeoutException
    // is itself an InterruptedIOException.
    if (e is SocketTimeoutException || e is InterruptedIOException) {
      throw HttpErrorClassifier.classifyThrowable(e)
    }
    // Any other failure on a call that has been cancelled, while this coroutine is still active,
    // is reported as AppError.Cancelled.
    if (call.isCanceled()) {
      throw AppError.Cancelled("联网搜索已取消", e)
    }
    throw HttpErrorClassifier.classifyThrowable(e)
  }
}
