/*
 * Checks base64 image input by sending the shared probePngBase64 image with a short reply request.
 * Any non-empty text delta or a Done event gives SUPPORTED, and a stream with neither gives
 * UNSUPPORTED.
 */
package com.quatadex.agent.llm

import com.quatadex.agent.llm.dto.ChatMessage
import com.quatadex.agent.llm.dto.ChatRequest
import com.quatadex.agent.llm.dto.MessageContentPart

/** Base64 image input probe. */
internal suspend fun RelaySelfCheckService.visionProbe(modelOverride: String): RelaySelfCheckService.ProbeOutcome {
    // A 32x32 PNG at low detail keeps the image input as small as possible.
    val request = ChatRequest(
        model = modelOverride,
        messages = listOf(
            ChatMessage.user(
                text = "请只回复 OK",
                images = listOf(
                    MessageContentPart.ImageBase64(
                        base64 = RelaySelfCheckService.probePngBase64,
                        mimeType = "image/png",
                        detail = "low",
                    ),
                ),
            ),
        ),
        maxTokens = 16,
        includeUsage = false,
    )
    // Done alone sets the flag, so a relay that ends the stream without any text still counts as
    // accepting the image.
    var sawOutput = false
    llmClient.streamChat(request).collect { event ->
        when (event) {
            is StreamEvent.TextDelta -> if (event.text.isNotEmpty()) sawOutput = true
            is StreamEvent.Done -> sawOutput = true
            else -> Unit
        }
    }
    // No exception from the stream is caught here, so a thrown error leaves this function instead
    // of producing UNSUPPORTED.
    return if (sawOutput) {
        RelaySelfCheckService.ProbeOutcome(
            CapabilityCheckStatus.SUPPORTED,
            detail = "已接受 Base64 图片输入并返回响应",
        )
    } else {
        RelaySelfCheckService.ProbeOutcome(
            CapabilityCheckStatus.UNSUPPORTED,
            detail = "未返回多模态识图响应",
        )
    }
}
