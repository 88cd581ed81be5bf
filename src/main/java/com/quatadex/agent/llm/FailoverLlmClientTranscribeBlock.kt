/*
 * Transcribes an audio file by building an endpoint target from one host, key and model and
 * passing it to the HTTP client.
 */
package com.quatadex.agent.llm

import com.quatadex.agent.core.settings.RelayTimeoutsConfig
import java.io.File

internal suspend fun FailoverLlmClient.transcribeWithKey(
    host: String,
    apiKey: String,
    modelId: String,
    timeouts: RelayTimeoutsConfig,
    audio: File,
    mime: String,
): String {
    // The call timeout exceeds the read timeout by ten seconds, so an audioTimeoutMs of 60_000
    // gives 70_000.
    val target = EndpointTarget(
        baseUrl = host,
        apiKey = apiKey,
        modelId = modelId,
        connectTimeoutMs = timeouts.connectTimeoutMs,
        readTimeoutMs = timeouts.audioTimeoutMs,
        callTimeoutMs = timeouts.audioTimeoutMs + 10_000L,
    )
    return httpClient.transcribeOnTarget(target, audio, mime)
}
