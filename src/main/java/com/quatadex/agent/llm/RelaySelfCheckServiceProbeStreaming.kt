/*
 * Checks streamed chat output by sending a one-word prompt capped at 16 tokens, then counting the
 * non-empty text deltas and concatenating them. All other event types are ignored, so a stream
 * that only ends yields FAILED.
 */
package com.quatadex.agent.llm

import com.quatadex.agent.llm.dto.ChatMessage
import com.quatadex.agent.llm.dto.ChatRequest

internal suspend fun RelaySelfCheckService.streamingProbe(modelOverride: String): RelaySelfCheckService.ProbeOutcome {
    val request = ChatRequest(
        model = modelOverride,
        messages = listOf(ChatMessage.user("请只回复一个字：好")),
        maxTokens = 16,
        includeUsage = false,
    )
    var chunks = 0
    val text = StringBuilder()
    llmClient.streamChat(request).collect { event ->
        if (event is StreamEvent.TextDelta && event.text.isNotEmpty()) {
            chunks++
            text.append(event.text)
        }
    }
    // Both tests matter: two deltas holding only spaces give chunks = 2 but blank text, which
    // yields FAILED.
    return if (chunks > 0 && text.isNotBlank()) {
        RelaySelfCheckService.ProbeOutcome(
            CapabilityCheckStatus.SUPPORTED,
            detail = "收到 $chunks 个流式文本分片",
        )
    } else {
        RelaySelfCheckService.ProbeOutcome(
            CapabilityCheckStatus.FAILED,
            detail = "请求成功但未收到有效流式文本输出",
        )
    }
}
