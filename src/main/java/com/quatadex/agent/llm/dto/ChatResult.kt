/*
 * Holds one chat reply: its text, optional reasoning, any tool calls and token counts, which
 * default to zero.
 */
package com.quatadex.agent.llm.dto

data class ChatResult(
    val content: String,
    val reasoning: String? = null,
    val toolCalls: List<ToolCall> = emptyList(),
    val finishReason: String? = null,
    val promptTokens: Int = 0,
    val completionTokens: Int = 0,
    val model: String? = null,
)
