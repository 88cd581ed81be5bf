/*
 * Sends a web search query to a remote JSON API and turns its reply into a WebSearchResult. search
 * checks the key and builds a POST body on the IO dispatcher. It then hands the request to
 * executeSearchRequest, with parseBochaResponse as the body parser. parseBochaResponse turns a
 * non-200 business code into an error through HttpErrorClassifier. Otherwise it reads result
 * entries from any of several response layouts and maps each one to a WebSearchResultItem.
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
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.put
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * baseUrl may end with a slash, because search strips trailing slashes before adding the endpoint
 * path.
 */
class BochaWebSearchProvider(
    private val httpClient: OkHttpClient,
    private val dispatchers: DispatchersProvider = DefaultDispatchersProvider(),
    private val json: Json = SseParser.defaultJson,
    private val baseUrl: String = DEFAULT_BASE_URL,
) {

    suspend fun search(
        query: String,
        apiKey: String,
        maxResults: Int = WebSearchProvider.DEFAULT_MAX_RESULTS,
    ): WebSearchResult = withContext(dispatchers.io) {
        // A key made only of whitespace counts as missing, so the auth error is thrown before any
        // network call.
        val key = apiKey.trim()
        if (key.isEmpty()) {
            throw AppError.Auth("未配置博查搜索 API Key，请在隐藏管理员设置中填写")
        }
        val url = baseUrl.trimEnd('/') + "/v1/web-search"
        val payload = buildJsonObject {
            put("query", query.trim())
            put("freshness", "noLimit")
            put("summary", true)
            // count is clamped to 1..10, so a maxResults of 0 sends 1 and 25 sends 10.
            put("count", maxResults.coerceIn(1, 10))
        }.toString()
        val request = Request.Builder()
            .url(url)
            .header("Content-Type", "application/json")
            .header("Authorization", "Bearer $key")
            .post(payload.toRequestBody(JSON_MEDIA_TYPE))
            .build()
        // The untrimmed query is passed to the parser and reported back in the result, while the
        // request body carries the trimmed one.
        executeSearchRequest(httpClient, request) { rawBody ->
            parseBochaResponse(query, rawBody)
        }
    }

    internal fun parseBochaResponse(query: String, rawBody: String): WebSearchResult {
        val root = parseJsonObject(rawBody, "博查搜索")
        val code = (root["code"] as? JsonPrimitive)?.intOrNull
        // A missing or non-integer code is treated as success.
        if (code != null && code != 200) {
            // Map the API's business code onto an HTTP status understood by the classifier
            val httpStatus = when (code) {
                401, 403 -> code
                429 -> 429
                in 500..599 -> code
                else -> 400
            }
            throw HttpErrorClassifier.classifyHttpStatus(httpStatus, rawBody)
        }
        // When there is no data object, the root object is used instead, so flat replies are read
        // too.
        val data = root["data"] as? JsonObject ?: root
        val webPages = data["webPages"] as? JsonObject
        // The lookup order is data.webPages.value, then data.results, then root.results. If none
        // of these is present, the result has no items rather than raising an error.
        val values = (webPages?.get("value") as? JsonArray)
            ?: (data["results"] as? JsonArray)
            ?: (root["results"] as? JsonArray)
            ?: JsonArray(emptyList())
        val items = values.mapNotNull { element ->
            val obj = element as? JsonObject ?: return@mapNotNull null
            val title = (obj["name"] as? JsonPrimitive)?.contentOrNull
                ?: (obj["title"] as? JsonPrimitive)?.contentOrNull
                ?: ""
            val link = (obj["url"] as? JsonPrimitive)?.contentOrNull ?: ""
            val snippet = (obj["summary"] as? JsonPrimitive)?.contentOrNull
                ?: (obj["snippet"] as? JsonPrimitive)?.contentOrNull
                ?: (obj["content"] as? JsonPrimitive)?.contentOrNull
                ?: ""
            // Entries with neither a title nor a snippet are dropped. An empty title falls back to
            // the link, then to a fixed label.
            if (title.isBlank() && snippet.isBlank()) return@mapNotNull null
            WebSearchResultItem(
                title = title.trim().ifEmpty { link.ifEmpty { "搜索结果" } },
                url = link.trim(),
                snippet = snippet.trim(),
                siteName = (obj["siteName"] as? JsonPrimitive)?.contentOrNull?.takeIf { it.isNotBlank() },
                publishedAt = (obj["dateLastCrawled"] as? JsonPrimitive)?.contentOrNull?.takeIf { it.isNotBlank() },
            )
        }
        return WebSearchResult(
            query = query,
            provider = WebSearchProviderType.BOCHA,
            providerLabel = PROVIDER_NAME,
            items = items,
        )
    }

    companion object {
        const val DEFAULT_BASE_URL = "https://api.bochaai.com"
        private const val PROVIDER_NAME = "博查 Web Search"
    }
}
