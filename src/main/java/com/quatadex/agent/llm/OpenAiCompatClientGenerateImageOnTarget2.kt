/*
 * Generates one image for a prompt by first submitting an async task and polling it for the image
 * bytes. If submission fails with an error that shouldFallbackFromAsyncImage accepts, it posts to
 * the synchronous generations endpoint instead. Both requests share the normalized base URL, API
 * key, model and size. Only the async payload may carry complexity, and only the sync payload asks
 * for base64 JSON.
 */
package com.quatadex.agent.llm

import com.quatadex.agent.core.common.AppError
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

private suspend fun OpenAiCompatClient.generateImageOnTarget(
    prompt: String,
    target: EndpointTarget,
    size: String,
    onProgress: ((String) -> Unit)?,
    pollIntervalMs: Long,
    totalTimeoutMs: Long,
    complexity: String,
): ByteArray {
    if (prompt.isBlank()) throw AppError.Content("生图描述不能为空")

    val baseUrl = requireNormalizedBaseUrl(target.baseUrl)
    val apiKey = requireApiKey(target.apiKey)
    val model = target.modelId.ifBlank { "gpt-image-2.6-flare" }
    // Surrounding whitespace is trimmed and a blank size falls back to 1024x1024, so "  512x512 "
    // is sent as "512x512".
    val safeSize = size.trim().ifBlank { "1024x1024" }

    onProgress?.invoke("正在提交绘图任务…")
    val asyncJson = buildJsonObject {
        put("model", model)
        put("prompt", prompt)
        put("n", 1)
        put("size", safeSize)
        // 仅 gpt-image-2.6 系列模型携带 complexity 字段。
        if (model.startsWith("gpt-image-2.6", ignoreCase = true) && complexity.isNotBlank()) {
            put("complexity", complexity)
        }
    }.toString()

    // Captured before submission and handed to the poll step as its start point.
    val startAt = System.nanoTime()
    val asyncRequest = Request.Builder()
        .url("$baseUrl/images/generations/async")
        .header("Authorization", "Bearer $apiKey")
        .post(asyncJson.toRequestBody(OpenAiCompatClient.JSON_MEDIA_TYPE_WITH_CHARSET))
        .build()

    val asyncResult = runCatching {
        submitAsyncImageTask(target, asyncRequest)
    }
    // onSuccess is inline, so this return leaves the whole function; the sync path below runs only
    // after a failed submission that was judged fallback-eligible.
    asyncResult.onSuccess { taskId ->
        return pollAndDownloadAsyncImageTask(
            target,
            taskId,
            baseUrl,
            apiKey,
            pollIntervalMs,
            totalTimeoutMs,
            startAt,
            onProgress,
        )
    }.onFailure { asyncError ->
        if (!shouldFallbackFromAsyncImage(asyncError)) {
            // Errors not eligible for fallback reach the caller unchanged.
            throw asyncError
        }
    }

    // 异步任务不可用时退回同步生成接口。
    onProgress?.invoke("正在同步生成效果图…")
    val syncJson = buildJsonObject {
        put("model", model)
        put("prompt", prompt)
        put("n", 1)
        put("size", safeSize)
        // complexity is never sent on this path.
        put("response_format", "b64_json")
    }.toString()
    val syncRequest = Request.Builder()
        .url("$baseUrl/images/generations")
        .header("Authorization", "Bearer $apiKey")
        .post(syncJson.toRequestBody(OpenAiCompatClient.JSON_MEDIA_TYPE_WITH_CHARSET))
        .build()
    return executeSyncImageRequest(target, syncRequest)
}
