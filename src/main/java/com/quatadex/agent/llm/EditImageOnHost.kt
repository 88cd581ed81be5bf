/*
 * Sends one image edit request to a single relay host and returns the resulting image bytes, with
 * no failover of its own. A blank size or complexity falls back to the routing defaults in the
 * config.
 */
package com.quatadex.agent.llm

import com.quatadex.agent.core.settings.RelayTimeoutsConfig

internal suspend fun FailoverLlmClient.editImageOnHost(
    host: String,
    apiKey: String,
    modelId: String,
    timeouts: RelayTimeoutsConfig,
    prompt: String,
    images: List<ImageEditInput>,
    size: String,
    complexity: String,
    onProgress: ((String) -> Unit)?,
    config: LlmConfig,
): ByteArray {
    // Each read waits at most 60 seconds. The whole call, like the polling total, is bounded by
    // the image generation timeout.
    val target = EndpointTarget(
        baseUrl = host,
        apiKey = apiKey,
        modelId = modelId,
        connectTimeoutMs = timeouts.connectTimeoutMs,
        readTimeoutMs = 60_000L,
        callTimeoutMs = timeouts.imageGenTimeoutMs,
    )
    val resolvedSize = size.ifBlank { config.routing.imageGenSize }
    val resolvedComplexity = complexity.ifBlank { config.routing.imageGenComplexity }
    return httpClient.editImageOnTarget(
        target = target,
        prompt = prompt,
        images = images,
        size = resolvedSize,
        complexity = resolvedComplexity,
        pollIntervalMs = timeouts.imagePollIntervalMs,
        totalTimeoutMs = timeouts.imageGenTimeoutMs,
        onProgress = onProgress,
    )
}
