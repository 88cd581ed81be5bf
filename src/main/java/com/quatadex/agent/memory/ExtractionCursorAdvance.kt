package com.quatadex.agent.memory

/**
 * 某个会话的抽取游标推进：从期望的旧位置推进到新的消息 id。
 */
data class ExtractionCursorAdvance(
    val threadId: Long,
    val expectedLastExtractedMsgId: Long,
    val newLastExtractedMsgId: Long,
)
