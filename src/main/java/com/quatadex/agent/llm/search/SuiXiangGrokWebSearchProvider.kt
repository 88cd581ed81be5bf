/*
 * Sends a web search query to a list of relay hosts in turn and turns the first successful JSON
 * reply into a structured search result. search checks the API key and host list, normalizes and
 * orders the hosts through the host selector, and builds one request body. Under a single
 * rate-limiter permit it tries each host, shrinking the timeouts to whatever remains of one
 * overall deadline. Successes and host-level failures are reported back to the selector, and any
 * other failure ends the attempts. parseGrokSearchResponse maps the reply's results array into
 * items, and normalizeRootHost reduces configured host strings to a scheme-prefixed root.
 */
package com.quatadex.agent.llm.search

import com.quatadex.agent.core.common.AppError
import com.quatadex.agent.core.common.DefaultDispatchersProvider
import com.quatadex.agent.core.common.DispatchersProvider
import com.quatadex.agent.core.settings.WebSearchProviderType
import com.quatadex.agent.llm.HttpErrorClassifier
import com.quatadex.agent.llm.RelayHostSelector
import com.quatadex.agent.llm.RelayRateLimiter
import com.quatadex.agent.llm.SseParser
import com.quatadex.agent.llm.dto.RequestPriority
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.put
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Grok 联网搜索提供商。依次向中转站候选 host 发送 POST {host}/v1/web_search，
 * 携带配置中的 API Key，返回结构化网页结果列表。
 */
class SuiXiangGrokWebSearchProvider(
    private val httpClient: OkHttpClient,
    private val hostSelector: RelayHostSelector = RelayHostSelector(),
    private val rateLimiter: RelayRateLimiter = RelayRateLimiter(),
    private val dispatchers: DispatchersProvider = DefaultDispatchersProvider(),
    private val json: Json = SseParser.defaultJson,
) {

    /**
     * Throws Auth when the trimmed key is blank and Content when no configured host survives
     * normalization; both checks run on the IO dispatcher before any network call.
     */
    suspend fun search(query: String, config: WebSearchConfig, maxResults: Int = WebSearchProvider.DEFAULT_MAX_RESULTS): WebSearchResult =
        withContext(dispatchers.io) {
            val token = config.grokApiKey.trim()
            if (token.isEmpty()) {
                throw AppError.Auth("未配置随想 Grok 分组 API Key，请在隐藏管理员设置中填写")
            }
            // Normalizing before distinct lets entries that differ only by trailing slashes or a
            // trailing /v1 collapse into one candidate, while entries without an http or https
            // scheme drop out.
            val candidates = config.relayHosts
                .mapNotNull { normalizeRootHost(it) }
                .distinct()
            if (candidates.isEmpty()) {
                throw AppError.Content("未配置中转站联网节点地址")
            }
            // The selector's ordering goes through the same normalization and de-duplication, so
            // only well-formed root hosts are tried, each once.
            val ordered = hostSelector
                .orderedCandidates(candidates)
                .mapNotNull { normalizeRootHost(it) }
                .distinct()
            val payload = buildJsonObject {
                put("query", query.trim())
                // The result count is clamped, so 50 becomes 20 and 0 becomes 1.
                put("max_results", maxResults.coerceIn(1, 20))
            }.toString()
            // The clamped timeout, from 3 to 60 seconds, is one budget shared by all hosts, not a
            // per-host limit; nanoTime is used because it is monotonic.
            val timeoutMs = config.timeoutMs.coerceIn(3000L, 60_000L)
            val deadlineNs = System.nanoTime() + timeoutMs * 1_000_000L
            rateLimiter.withPermit(RequestPriority.FOREGROUND) {
                var lastError: Throwable? = null
                for (host in ordered) {
                    // Example: with a 10000 ms budget and a first host that failed after 7000 ms,
                    // 3000 ms remain, so the next attempt gets a connect timeout of min(6000,
                    // 3000) = 3000 ms and read and call timeouts of 3000 ms.
                    val remainMs = (deadlineNs - System.nanoTime()) / 1_000_000L
                    if (remainMs <= 0) {
                        throw AppError.Transient("联网搜索超时（>${timeoutMs / 1000}")
                    }
                    val effectiveClient = httpClient.newBuilder()
                        .connectTimeout(minOf(6000L, remainMs), TimeUnit.MILLISECONDS)
                        .readTimeout(remainMs, TimeUnit.MILLISECONDS)
                        .callTimeout(remainMs, TimeUnit.MILLISECONDS)
                        .build()
                    val request = Request.Builder()
                        .url("$host/v1/web_search")
                        .header("Content-Type", "application/json")
                        .header("Authorization", "Bearer $token")
                        .post(payload.toRequestBody(JSON_MEDIA_TYPE))
                        .build()
                    // runCatching also captures cancellation, which is why the error is inspected
                    // and rethrown below instead of being retried.
                    val result = runCatching {
                        executeSearchRequest(
                            httpClient = effectiveClient,
                            request = request,
                            onSuccess = { raw -> parseGrokSearchResponse(query, raw) },
                        )
                    }
                    if (result.isSuccess) {
                        hostSelector.reportSuccess(host)
                        // This returns from the withPermit block, so the permit covers the whole
                        // multi-host attempt.
                        return@withPermit result.getOrThrow()
                    }
                    val error = result.exceptionOrNull()!!
                    lastError = error
                    // Cancellation is rethrown at once, so a cancelled search neither tries
                    // another host nor counts as a host failure.
                    if (error is CancellationException || error is AppError.Cancelled) throw error
                    // Only host-level failures move on to the next candidate host
                    if (RelayHostSelector.isHostLevelFailure(error)) {
                        hostSelector.reportFailure(host)
                        continue
                    }
                    // Other failures, such as auth or content errors, would repeat on every host,
                    // so the loop stops and the stored error is thrown.
                    break
                }
                // lastError is null only when the ordered list is empty.
                throw lastError ?: AppError.Transient("联网搜索失败，请稍后重试")
            }
        }

    internal fun parseGrokSearchResponse(query: String, rawBody: String): WebSearchResult {
        val root = parseJsonObject(rawBody, PROVIDER_LABEL)
        val error = root["error"]
        // A non-null error field is treated as a failure even in a 2xx reply and is classified as
        // if it were a 400 error body.
        if (error != null && error !is JsonNull) {
            throw HttpErrorClassifier.classifyErrorBody(400, rawBody)
        }
        // A missing or non-array results field yields an empty item list, not an error.
        val resultsArray = root["results"] as? JsonArray ?: JsonArray(emptyList())
        val items = resultsArray.mapNotNull { element ->
            val obj = element as? JsonObject ?: return@mapNotNull null
            val title = (obj["title"] as? JsonPrimitive)?.contentOrNull?.trim().orEmpty()
            val url = (obj["url"] as? JsonPrimitive)?.contentOrNull?.trim().orEmpty()
            val snippet = (obj["snippet"] as? JsonPrimitive)?.contentOrNull?.trim().orEmpty()
            // Entries whose title, URL and snippet are all blank are dropped; a blank title falls
            // back to the URL.
            if (title.isEmpty() && snippet.isEmpty() && url.isEmpty()) return@mapNotNull null
            WebSearchResultItem(
                title = title.ifEmpty { url },
                url = url,
                snippet = snippet,
            )
        }
        return WebSearchResult(
            query = query,
            provider = WebSearchProviderType.SUIXIANG_GROK,
            providerLabel = PROVIDER_LABEL,
            items = items,
        )
    }

    /**
     * Returns null for blank input or a missing http or https scheme; otherwise trailing slashes
     * and one trailing /v1 (any case) are removed.
     */
    private fun normalizeRootHost(raw: String): String? {
        var host = raw.trim().trimEnd(*charArrayOf('/'))
        if (host.isEmpty()) return null
        if (host.endsWith("/v1", ignoreCase = true)) {
            host = host.dropLast(3).trimEnd(*charArrayOf('/'))
        }
        if (!host.startsWith("http://", ignoreCase = true) &&
            !host.startsWith("https://", ignoreCase = true)
        ) {
            return null
        }
        return host
    }

    private companion object {
        const val PROVIDER_LABEL = "随想 Grok 联网搜索"
    }
}
