package com.quatadex.agent.memory

/**
 * 漏存记忆的检测信号。
 *
 * `replySnippet` 是截取的一段回复文本。
 */
data class MissedMemorySaveSignal(
    val threadId: Long,
    val assistantMessageId: Long,
    val replySnippet: String,
    val detectedAtMillis: Long,
)
