/*
 * Streams chat events from one endpoint through a producer coroutine and a channel, so the
 * consuming loop can put a deadline on each receive. The producer collects the stream and sends
 * each event, a final null marker or a caught failure as a Result. The loop works out how long to
 * wait from the current phase (no output yet, reasoning only, or visible output), forwards each
 * event to onEvent, and throws AppError.Transient when a wait runs out. Both the normal and the
 * failing exit cancel the producer and close the channel.
 */
package com.quatadex.agent.llm

import com.quatadex.agent.core.common.AppError
import com.quatadex.agent.core.settings.RelayTimeoutsConfig
import com.quatadex.agent.llm.dto.ChatRequest
import com.quatadex.agent.llm.dto.RequestPriority
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Watchdog-protected streaming. Consumes the stream from [target] and applies
 * priority-dependent timeouts:
 *
 * - TTFT timeout: no non-empty TextDelta or ToolCallDelta within the time-to-first-token limit
 * - Thinking total cap: ReasoningDelta received but no text or tool output within the thinking limit
 * - Chunk idle cap: once text or tool output arrived, gap between events exceeds the idle limit
 */
internal suspend fun CoroutineScope.streamWithWatchdog(
    request: ChatRequest,
    timeouts: RelayTimeoutsConfig,
    onEvent: suspend (StreamEvent) -> Unit,
    client: FailoverLlmClient,
    target: EndpointTarget,
) {
    // Buffered so the producer can run ahead of a slow onEvent. Result carries failures to the
    // consumer, and a null success marks the end of the stream.
    val events = Channel<Result<StreamEvent?>>(Channel.BUFFERED)
    val producer = launch {
        try {
            client.httpClient.streamChatOnTarget(target, request).collect { event ->
                events.send(Result.success(event))
            }
            events.send(Result.success(null))
        } catch (throwable: Throwable) {
            if (throwable is CancellationException) {
                // Closing with the cause makes a pending receive fail instead of waiting.
                // Rethrowing keeps the cancellation going.
                events.close(throwable)
                throw throwable
            }
            // Other failures travel as values, and the consumer rethrows them through getOrThrow.
            events.send(Result.failure(throwable))
        }
    }

    // Background requests use the total timeout for both the thinking cap and the idle cap.
    val background = request.priority == RequestPriority.BACKGROUND
    val ttftMs = if (background) timeouts.backgroundTtftTimeoutMs else timeouts.foregroundTtftTimeoutMs
    val thinkingTotalMs = if (background) {
        timeouts.backgroundTotalTimeoutMs
    } else {
        timeouts.foregroundThinkingTimeoutMs
    }
    val chunkIdleMs = if (background) timeouts.backgroundTotalTimeoutMs else timeouts.chunkIdleTimeoutMs

    val startNanos = System.nanoTime()
    var visibleOutputReceived = false
    var reasoningReceived = false

    try {
        while (true) {
            // Elapsed time counts from the start of the call, so the first-token and thinking
            // limits are totals rather than per-event waits.
            val elapsedMs = (System.nanoTime() - startNanos) / 1_000_000L
            val timeoutMs: Long = when {
                // The idle limit is not reduced by elapsed time, so it starts again with each
                // event.
                visibleOutputReceived -> chunkIdleMs
                reasoningReceived -> {
                    // For example, with a thinking limit of 120000 ms and 30000 ms elapsed, the
                    // next receive waits at most 90000 ms.
                    val remaining = thinkingTotalMs - elapsedMs
                    if (remaining <= 0) {
                        throw AppError.Transient("模型思考超时（>${thinkingTotalMs / 1000}s）")
                    }
                    remaining
                }
                else -> {
                    val remaining = ttftMs - elapsedMs
                    if (remaining <= 0) {
                        throw AppError.Transient("首字响应超时（>${ttftMs / 1000}s）")
                    }
                    remaining
                }
            }

            val result = withTimeoutOrNull(timeoutMs) { events.receive() }
            // A null result means the deadline passed, and the message thrown depends on the
            // current phase.
            if (result == null) {
                if (!visibleOutputReceived) {
                    if (reasoningReceived) {
                        throw AppError.Transient("模型思考超时（>${thinkingTotalMs / 1000}s）")
                    }
                    throw AppError.Transient("首字响应超时（>${ttftMs / 1000}s）")
                }
                throw AppError.Transient("流式输出卡顿超时（>${chunkIdleMs / 1000}s）")
            }

            // A null event marks the normal end of the stream
            val event = result.getOrThrow() ?: break
            when (event) {
                is StreamEvent.TextDelta -> {
                    // Empty text deltas do not count as visible output.
                    if (event.text.isNotEmpty()) visibleOutputReceived = true
                }
                is StreamEvent.ToolCallDelta -> visibleOutputReceived = true
                is StreamEvent.ReasoningDelta -> reasoningReceived = true
                else -> Unit
            }
            onEvent(event)
        }
    } catch (throwable: Throwable) {
        // Stops the producer before rethrowing, so collection does not continue past this call.
        producer.cancel()
        events.close()
        throw throwable
    }

    producer.cancel()
    events.close()
}
