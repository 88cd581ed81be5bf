/*
 * Checks image generation: one low-complexity 1024x1024 request, SUPPORTED if any bytes return,
 * FAILED if the result is empty.
 */
package com.quatadex.agent.llm

/** Image generation probe. */
internal suspend fun RelaySelfCheckService.imageGenProbe(): RelaySelfCheckService.ProbeOutcome {
    val bytes = llmClient.generateImage(
        prompt = "现代简约客厅无主灯吊顶示意图",
        size = "1024x1024",
        complexity = "low",
    )
    return if (bytes.isNotEmpty()) {
        // Integer division floors the size: 1500 bytes reports 1 KB, and anything under 1024 bytes
        // reports 0 KB.
        RelaySelfCheckService.ProbeOutcome(
            CapabilityCheckStatus.SUPPORTED,
            detail = "异步生图成功（${bytes.size / 1024} KB PNG）",
        )
    } else {
        RelaySelfCheckService.ProbeOutcome(CapabilityCheckStatus.FAILED, detail = "生图接口返回空字节")
    }
}
