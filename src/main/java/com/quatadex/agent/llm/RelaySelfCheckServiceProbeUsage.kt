/*
 * Checks whether streamed chat reports token usage. It requests usage through includeUsage, keeps
 * the last Usage event, and needs a positive prompt or completion count for SUPPORTED.
 */
package com.quatadex.agent.llm

import com.quatadex.agent.llm.dto.ChatMessage
import com.quatadex.agent.llm.dto.ChatRequest

internal suspend fun RelaySelfCheckService.usageProbe(modelOverride: String): RelaySelfCheckService.ProbeOutcome {
    val request = ChatRequest(
        model = modelOverride,
        messages = listOf(ChatMessage.user("只回复数字：1")),
        includeUsage = true,
        maxTokens = 16,
    )
    // Later Usage events overwrite earlier ones, so only the final one is judged.
    var usage: StreamEvent.Usage? = null
    llmClient.streamChat(request).collect { event ->
        if (event is StreamEvent.Usage) usage = event
    }
    // A local val allows the null smart cast, which the lambda-captured var does not.
    val u = usage
    return if (u != null && (u.promptTokens > 0 || u.completionTokens > 0)) {
        RelaySelfCheckService.ProbeOutcome(
            CapabilityCheckStatus.SUPPORTED,
            detail = "prompt=${u.promptTokens}, completion=${u.completionTokens}",
        )
    } else {
        RelaySelfCheckService.ProbeOutcome(
            CapabilityCheckStatus.UNSUPPORTED,
            detail = "中转站未返回 stream_options.include_usage 用量统计",
        )
    }
}
