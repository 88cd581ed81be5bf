package com.quatadex.agent.llm.dto

import kotlinx.serialization.json.JsonElement

/**
 * [hasVisionInput] is recomputed on every read from the messages' image parts. Messages that carry
 * only [content] never count as vision input.
 */
data class ChatRequest(
    val model: String = "",
    val messages: List<ChatMessage> = emptyList(),
    val tools: List<ToolDefinition> = emptyList(),
    val toolChoice: String? = null,
    val temperature: Double? = null,
    val maxTokens: Int? = null,
    val includeUsage: Boolean = true,

    /**
     * Reasoning effort hint for reasoning models; `null` when unset.
     */
    val reasoningEffort: String? = null,

    /**
     * Request priority; defaults to foreground.
     */
    val priority: RequestPriority = RequestPriority.FOREGROUND,

    /**
     * Extra, channel-specific fields for the request body.
     */
    val extraBody: Map<String, JsonElement> = emptyMap(),
) {
    /** True when any message in the conversation carries image content. */
    val hasVisionInput: Boolean get() = messages.any { it.imageCount > 0 }
}
