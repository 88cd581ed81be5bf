package com.quatadex.agent.llm

/**
 * # EndpointTarget
 *
 * Connection profile for a single model endpoint: where to send requests,
 * which key and model to use, and the timeouts to apply.
 *
 * @property baseUrl            Endpoint base URL.
 * @property apiKey             API key for the endpoint.
 * @property modelId            Model identifier sent in the request body.
 * @property connectTimeoutMs   Connect timeout in milliseconds. Default 6000.
 * @property readTimeoutMs      Read timeout in milliseconds. Default 120000.
 * @property callTimeoutMs      Whole-call timeout in milliseconds. Default 180000.
 * @property preferMaxCompletionTokens
 *                              Whether the endpoint prefers
 *                              `max_completion_tokens` over `max_tokens`.
 */
data class EndpointTarget(
    val baseUrl: String,
    val apiKey: String,
    val modelId: String,
    val connectTimeoutMs: Long = 6_000,
    val readTimeoutMs: Long = 120_000,
    val callTimeoutMs: Long = 180_000,
    val preferMaxCompletionTokens: Boolean = false,
)
