/*
 * Checks tool calling by telling the model to call ping_probe, whose definition comes from
 * buildPingProbeTool, and merging the streamed tool-call deltas into finished calls. Any resulting
 * call gives SUPPORTED, and none gives UNSUPPORTED.
 */
package com.quatadex.agent.llm

import com.quatadex.agent.llm.dto.ChatMessage
import com.quatadex.agent.llm.dto.ChatRequest

internal suspend fun RelaySelfCheckService.toolsProbe(modelOverride: String): RelaySelfCheckService.ProbeOutcome {
    val request = ChatRequest(
        model = modelOverride,
        messages = listOf(
            ChatMessage.user("必须立即调用 ping_probe 工具（传入 status=\"ok\"）完成自检，不要直接回复文字。"),
        ),
        tools = listOf(RelaySelfCheckService.buildPingProbeTool()),
        maxTokens = 64,
        includeUsage = false,
    )
    // Every ToolCallDelta goes to the accumulator, and build() runs only after the stream has
    // completed.
    val acc = ToolCallAccumulator()
    llmClient.streamChat(request).collect { event ->
        if (event is StreamEvent.ToolCallDelta) acc.accept(event)
    }
    val calls = acc.build()
    return if (calls.isNotEmpty()) {
        // Any tool name counts, not only ping_probe, and several names are joined with ", ".
        RelaySelfCheckService.ProbeOutcome(
            CapabilityCheckStatus.SUPPORTED,
            detail = "收到工具调用：${calls.joinToString { it.name }}",
        )
    } else {
        RelaySelfCheckService.ProbeOutcome(
            CapabilityCheckStatus.UNSUPPORTED,
            detail = "接口返回成功但未发出 ToolCallDelta 工具调用",
        )
    }
}
