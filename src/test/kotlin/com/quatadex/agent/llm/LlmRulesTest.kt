/*
 * Unit tests without Android or Koin for the pure rules under the relay client: base URL
 * normalising, SSE line parsing into stream events, HTTP status classification, and
 * circuit-breaker ordering. The breaker test injects a Clock reading a local variable, so time is
 * moved forward by hand instead of by waiting.
 */
package com.quatadex.agent.llm

import com.quatadex.agent.core.common.AppError
import com.quatadex.agent.core.common.Clock
import com.quatadex.agent.core.settings.ChatModelRoute
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

/** Rules the relay jobs rest on: base URLs, SSE parsing, error classes and the circuit breaker. */
class LlmRulesTest {
    @Test
    fun baseUrlsGetOneV1SuffixAndLoseAPastedChatEndpoint() {
        // Spaces and the trailing slash are trimmed and a single /v1 is appended. A pasted full
        // chat endpoint is cut back to the same /v1 base. A blank input gives an empty string
        // rather than a bare /v1.
        assertEquals("https://relay.example/v1", normalizeOpenAiBaseUrl(" https://relay.example/ "))
        assertEquals("https://relay.example/v1", normalizeOpenAiBaseUrl("https://relay.example/v1/chat/completions"))
        assertEquals("", normalizeOpenAiBaseUrl("  "))
    }

    @Test
    fun sseParserJoinsSplitDataLinesAndReadsLegacyFunctionCallsAndUsageAliases() {
        // The first two data lines together form one complete JSON object, as do the third and
        // fourth. The parser has to join the fragments before parsing.
        val events = SseParser().parseLines(
            sequenceOf(
                """data: {"choices":[{"delta":{"function_call":{"name":"ping_probe","arguments":"{\"status\""}}}]""",
                """data: }""",
                """data: {"choices":[{"delta":{"function_call":{"arguments":":\"ok\"}"}},"finish_reason":"function_call"}],""",
                """data: "usage":{"input_tokens":5,"output_tokens":2}}""",
                "",
                "data: [DONE]",
            ),
        )
        val calls = ToolCallAccumulator().apply { events.filterIsInstance<StreamEvent.ToolCallDelta>().forEach(::accept) }.build()
        // The legacy function_call deltas, with no id or index, still accumulate into one named
        // call with intact arguments.
        assertEquals(listOf("ping_probe" to "{\"status\":\"ok\"}"), calls.map { it.name to it.arguments })
        // input_tokens and output_tokens are accepted as aliases for prompt and completion token
        // counts.
        assertEquals(StreamEvent.Usage(5, 2), events.filterIsInstance<StreamEvent.Usage>().single())
        // The finish_reason from the stream is carried into the final Done event.
        assertEquals(StreamEvent.Done("function_call"), events.last())
    }

    @Test
    fun httpErrorsSplitIntoAuthTransientAndHostLevelFailures() {
        assertTrue(HttpErrorClassifier.classifyHttpStatus(402) is AppError.Auth)
        // A 400 whose body has code invalid_api_key counts as an auth failure, and the message
        // states the status.
        assertEquals("API Key 无效或认证失败（HTTP 400）", HttpErrorClassifier.classifyHttpStatus(400, """{"error":{"code":"invalid_api_key"}}""").message)
        // The body code wins over the status: a 500 with insufficient_quota is Auth, not
        // Transient.
        assertTrue(HttpErrorClassifier.classifyHttpStatus(500, """{"error":{"code":"insufficient_quota"}}""") is AppError.Auth)
        val unavailable = HttpErrorClassifier.classifyHttpStatus(503)
        // 503 is Transient and also marks the host as failing, so the host selector moves on.
        assertTrue(unavailable is AppError.Transient && RelayHostSelector.isHostLevelFailure(unavailable))
        // A 429 is not a host-level failure, so throttling does not count against the host.
        assertFalse(RelayHostSelector.isHostLevelFailure(HttpErrorClassifier.classifyHttpStatus(429, null, 3)))
    }

    @Test
    fun circuitBreakerOpensAfterTwoTransientFailuresAndKeepsAnAllOpenListUsable() {
        var now = 1_000L
        val breaker = RelayCircuitBreaker(clock = Clock { now })
        val a = ChatModelRoute("a", "miner", "m1")
        val b = ChatModelRoute("b", "qwen", "m2")
        // A single soft failure leaves route a usable and in place.
        breaker.reportFailure("a", isHardError = false)
        assertEquals(listOf(a, b), breaker.orderedRoutes(listOf(a, b)))
        breaker.reportFailure("a", isHardError = false)
        // The second soft failure opens a's breaker, and a is dropped from the list.
        assertEquals(listOf(b), breaker.orderedRoutes(listOf(a, b)))
        breaker.reportFailure("b", isHardError = true)
        // With both routes open, the list is not empty: both are returned, with a ahead of b even
        // though b was passed first.
        assertEquals(listOf(a, b), breaker.orderedRoutes(listOf(b, a)))
        now += 90_000L
        // After 90 seconds, a is offered again while b, opened by a hard error, is still held
        // back.
        assertEquals(listOf(a), breaker.orderedRoutes(listOf(b, a)))
    }
}
