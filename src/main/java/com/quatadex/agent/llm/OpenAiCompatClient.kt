package com.quatadex.agent.llm

/**
 * 将用户输入的地址归一化为可请求的 OpenAI 兼容根路径。
 *
 * 约束：
 * - 会自动去除首尾空白。
 * - 兼容“粘贴了完整 chat 端点”的输入，会自动裁剪掉 /chat/completions。
 * - 结尾缺少约定后缀时会补上。
 * - 不补协议头。
 */
internal fun normalizeOpenAiBaseUrl(rawUrl: String): String {
    val trimmed = rawUrl.trim().trimEnd(*charArrayOf())
    if (trimmed.isEmpty()) {
        return ""
    }
    val withoutChatEndpoint = if (trimmed.endsWith("/chat/completions", ignoreCase = true)) {
        trimmed.dropLast("/chat/completions".length).trimEnd(*charArrayOf())
    } else {
        trimmed
    }
    if (withoutChatEndpoint.endsWith("", ignoreCase = true)) {
        return withoutChatEndpoint
    }
    return withoutChatEndpoint + ""
}
