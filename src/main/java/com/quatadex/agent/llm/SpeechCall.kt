/*
 * Captures the text, voice, credentials and timeouts once. Each invoke with a base URL then builds
 * an EndpointTarget and delegates to owner.httpClient.speechOnTarget, returning its File or null.
 */
package com.quatadex.agent.llm

import com.quatadex.agent.core.settings.RelayTimeoutsConfig

import java.io.File

/**
 * Per-attempt text-to-speech call against one endpoint base URL.
 * Wraps [OpenAiCompatClient.speechOnTarget].
 */
internal class SpeechCall(
    private val text: String,
    private val voice: String,
    private val apiKey: String,
    private val modelId: String,
    private val timeouts: RelayTimeoutsConfig,
    private val owner: FailoverLlmClient,
) : suspend (String) -> File? {
    /**
     * The call timeout is the audio read timeout plus 10 seconds, so an audioTimeoutMs of 30000
     * gives 40000 for the whole call. The voice is passed exactly as given, with no config
     * fallback.
     */
    override suspend fun invoke(baseUrl: String): File? =
        owner.httpClient.speechOnTarget(
            target = EndpointTarget(
                baseUrl, apiKey, modelId,
                connectTimeoutMs = timeouts.connectTimeoutMs,
                readTimeoutMs = timeouts.audioTimeoutMs,
                callTimeoutMs = timeouts.audioTimeoutMs + 10_000L,
            ),
            text = text,
            voice = voice,
        )
}
