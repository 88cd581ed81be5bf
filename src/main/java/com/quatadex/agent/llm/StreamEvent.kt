/*
 * Defines the events a streaming model reply is turned into: visible text, reasoning text,
 * tool-call fragments, token usage, stream end, and a switch between labelled routes.
 */
package com.quatadex.agent.llm

sealed interface StreamEvent {
    data class TextDelta(val text: String) : StreamEvent

    data class ReasoningDelta(val text: String) : StreamEvent

    data class ToolCallDelta(
        val index: Int,
        val id: String?,
        val name: String?,
        val argsDelta: String,
    ) : StreamEvent

    data class Usage(val promptTokens: Int, val completionTokens: Int) : StreamEvent

    data class Done(val finishReason: String?) : StreamEvent

    data class RouteSwitched(val fromLabel: String, val toLabel: String) : StreamEvent
}
