/*
 * Sends a query to the Tavily search endpoint over OkHttp on the IO dispatcher and turns the JSON
 * reply into a WebSearchResult. search checks the key, builds the JSON payload and POST request,
 * and passes them to the shared executeSearchRequest. That helper runs the call, maps HTTP
 * failures to AppError, and calls back into parseTavilyResponse with the non-blank body.
 * parseTavilyResponse rejects replies that carry an error field, then extracts the optional answer
 * and the usable result items.
 */
package com.quatadex.agent.llm.search

import com.quatadex.agent.core.common.AppError
import com.quatadex.agent.core.common.DefaultDispatchersProvider
import com.quatadex.agent.core.common.DispatchersProvider
import com.quatadex.agent.core.settings.WebSearchProviderType
import com.quatadex.agent.llm.HttpErrorClassifier
import com.quatadex.agent.llm.SseParser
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
 * Tavily 搜索 API 客户端。
 */
class TavilyWebSearchProvider(
    private val httpClient: OkHttpClient,
    private val dispatchers: DispatchersProvider = DefaultDispatchersProvider(),
    private val json: Json = SseParser.defaultJson,
    private val baseUrl: String = DEFAULT_BASE_URL,
) {
    suspend fun search(query: String, apiKey: String, maxResults: Int = WebSearchProvider.DEFAULT_MAX_RESULTS): WebSearchResult =
        withContext(dispatchers.io) {
            val trimmedKey = apiKey.trim()
            // A blank or whitespace-only key fails with AppError.Auth before any network call is
            // made.
            if (trimmedKey.isEmpty()) {
                throw AppError.Auth("未配置 Tavily 搜索 API Key，请在隐藏管理员设置中填写")
            }
            val payload = buildJsonObject {
                // The trimmed key is sent twice, once in the JSON body as api_key and once as a
                // Bearer Authorization header.
                put("api_key", trimmedKey)
                put("query", query.trim())
                put("search_depth", "basic")
                put("include_answer", true)
                // The requested count is clamped to 1..10. For example, 0 becomes 1, 25 becomes
                // 10, and the default of 5 is unchanged.
                put("max_results", maxResults.coerceIn(1, 10))
            }.toString()
            val endpoint = "${baseUrl.trimEnd('/')}/search"
            val request = Request.Builder()
                .url(endpoint)
                .header("Content-Type", "application/json")
                .header("Authorization", "Bearer $trimmedKey")
                .post(payload.toRequestBody(JSON_MEDIA_TYPE))
                .build()
            // The parser gets the caller's untrimmed query, so the result echoes it exactly as
            // passed in.
            executeSearchRequest(httpClient, request) { body -> parseTavilyResponse(query, body) }
        }

    internal fun parseTavilyResponse(query: String, rawBody: String): WebSearchResult {
        val root = parseJsonObject(rawBody, "Tavily 搜索")
        val errorElement = root["error"]
        // A present, non-null "error" field counts as a failure even on a 2xx reply, and it is
        // classified as if the status were 400, using the full body.
        if (errorElement != null && errorElement !is JsonNull) {
            throw HttpErrorClassifier.classifyErrorBody(400, rawBody)
        }
        val answer = (root["answer"] as? JsonPrimitive)?.contentOrNull?.takeIf { it.isNotBlank() }
        // A missing or non-array "results" value yields an empty list, so an answer-only reply
        // still succeeds with zero items.
        val resultsElement = root["results"] as? JsonArray ?: JsonArray(emptyList())
        val items = resultsElement.mapNotNull { element ->
            val obj = element as? JsonObject ?: return@mapNotNull null
            val title = (obj["title"] as? JsonPrimitive)?.contentOrNull?.trim() ?: ""
            val url = (obj["url"] as? JsonPrimitive)?.contentOrNull?.trim() ?: ""
            val snippet = (obj["content"] as? JsonPrimitive)?.contentOrNull?.trim() ?: ""
            // Entries with neither title nor content are dropped. An entry that has content but no
            // title is kept.
            if (title.isEmpty() && snippet.isEmpty()) return@mapNotNull null
            WebSearchResultItem(
                title = title.ifEmpty { url.ifEmpty { "搜索结果" } },
                url = url,
                snippet = snippet,
                publishedAt = (obj["published_date"] as? JsonPrimitive)?.contentOrNull?.takeIf { it.isNotBlank() },
            )
        }
        return WebSearchResult(
            query = query,
            provider = WebSearchProviderType.TAVILY,
            providerLabel = "Tavily 联网搜索",
            items = items,
            answerSummary = answer,
        )
    }

    companion object {
        const val DEFAULT_BASE_URL = "https://api.tavily.com"
    }
}
