/*
 * Implements a suspend function from base URL to image bytes, so one image request can be retried
 * against different base URLs, one attempt per call. Each call builds a fresh EndpointTarget from
 * the captured key, model and timeouts, then hands off to the owner's httpClient. A blank size or
 * complexity falls back to the routing defaults in config.
 */
package com.quatadex.agent.llm

import com.quatadex.agent.core.settings.RelayTimeoutsConfig

/**
 * Per-attempt image-generation call against one endpoint base URL.
 * Wraps [OpenAiCompatClient.generateImageOnTarget].
 */
internal class GenerateImageCall(
    private val prompt: String,
    private val size: String,
    private val complexity: String,
    private val onProgress: ((String) -> Unit)?,
    private val apiKey: String,
    private val modelId: String,
    private val timeouts: RelayTimeoutsConfig,
    private val config: LlmConfig,
    private val owner: FailoverLlmClient,
) : suspend (String) -> ByteArray? {
    /**
     * The read timeout is fixed at 60 seconds. The call timeout and the total polling timeout both
     * use imageGenTimeoutMs. For example, a size of "  " counts as blank, so
     * config.routing.imageGenSize is sent instead.
     */
    override suspend fun invoke(baseUrl: String): ByteArray? =
        owner.httpClient.generateImageOnTarget(
            target = EndpointTarget(
                baseUrl, apiKey, modelId,
                connectTimeoutMs = timeouts.connectTimeoutMs,
                readTimeoutMs = 60_000L,
                callTimeoutMs = timeouts.imageGenTimeoutMs,
            ),
            prompt = prompt,
            size = size.ifBlank { config.routing.imageGenSize },
            complexity = complexity.ifBlank { config.routing.imageGenComplexity },
            pollIntervalMs = timeouts.imagePollIntervalMs,
            totalTimeoutMs = timeouts.imageGenTimeoutMs,
            onProgress = onProgress,
        )
}
