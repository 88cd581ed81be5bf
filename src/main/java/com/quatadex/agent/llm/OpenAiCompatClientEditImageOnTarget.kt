/*
 * Edits images through an OpenAI-compatible endpoint and returns the result bytes. With no input
 * images it delegates to plain generation. Otherwise it posts a multipart form to the async edit
 * path and polls for the result. If async submission fails in a way shouldFallbackFromAsyncImage
 * accepts, it repeats the request on the synchronous path.
 */
package com.quatadex.agent.llm

import com.quatadex.agent.core.common.AppError

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

internal suspend fun OpenAiCompatClient.editImageOnTarget(
    prompt: String,
    images: List<ImageEditInput>,
    target: EndpointTarget,
    size: String,
    complexity: String,
    pollIntervalMs: Long,
    totalTimeoutMs: Long,
    onProgress: ((String) -> Unit)?
): ByteArray {
    // The blank-prompt check runs even when images is empty.
    if (prompt.isBlank()) throw AppError.Content("改造描述不能为空")
    if (images.isEmpty()) {
        return generateImageOnTarget(
            target,
            prompt,
            size,
            complexity,
            pollIntervalMs,
            totalTimeoutMs,
            onProgress
        )
    }

    val baseUrl = requireNormalizedBaseUrl(target.baseUrl)
    val key = requireApiKey(target.apiKey)
    // A blank model id or size takes a default; size is trimmed, the model id is not.
    val modelName = target.modelId.ifBlank { "gpt-image-2.6-flare" }
    val effectiveSize = size.trim().ifBlank { "1024x1024" }
    onProgress?.invoke("正在上传现场照片并提交改图任务…")
    val started = System.nanoTime()

    // Each call builds a fresh body, so the sync fallback does not reuse the async request's body.
    fun buildMultipart(): MultipartBody {
        val multipart = MultipartBody.Builder().setType(MultipartBody.FORM)
        multipart.addFormDataPart("model", modelName)
        multipart.addFormDataPart("prompt", prompt)
        multipart.addFormDataPart("size", effectiveSize)
        // Complexity is sent only when it is non-blank and the model name starts with
        // gpt-image-2.6 in any case, which includes the default model.
        if (modelName.startsWith("gpt-image-2.6", ignoreCase = true) &&
            complexity.isNotBlank()
        ) {
            multipart.addFormDataPart("complexity", complexity)
        }
        // A single image goes as image, and several each go as image[]; for example, three inputs
        // give three image[] parts.
        val fieldName = if (images.size == 1) "image" else "image[]"
        // An unparseable MIME type is sent as image/jpeg.
        images.forEach { image ->
            val fileType = image.mimeType.toMediaTypeOrNull()
                ?: "image/jpeg".toMediaType()
            multipart.addFormDataPart(
                name = fieldName,
                filename = image.fileName,
                body = image.bytes.toRequestBody(fileType)
            )
        }
        return multipart.build()
    }

    val asyncRequest = Request.Builder()
        .url("$baseUrl/images/edits/async")
        .header("Authorization", "Bearer $key")
        .post(buildMultipart())
        .build()

    val asyncResult = runCatching { submitAsyncImageTask(target, asyncRequest) }
    // On success the polling result returns from the whole function. A failure that does not
    // qualify for fallback is rethrown, and any other failure continues to the sync path.
    asyncResult.fold(
        onSuccess = { taskId ->
            return pollAndDownloadAsyncImageTask(
                target,
                taskId,
                baseUrl,
                key,
                pollIntervalMs,
                totalTimeoutMs,
                started,
                onProgress
            )
        },
        onFailure = { error ->
            if (!shouldFallbackFromAsyncImage(error)) throw error
        }
    )

    // The async endpoint is unavailable: fall back to the synchronous edit endpoint.
    onProgress?.invoke("正在同步处理实景改图…")
    val syncRequest = Request.Builder()
        .url("$baseUrl/images/edits")
        .header("Authorization", "Bearer $key")
        .post(buildMultipart())
        .build()
    return executeSyncImageRequest(target, syncRequest)
}
