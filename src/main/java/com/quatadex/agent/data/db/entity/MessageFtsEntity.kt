package com.quatadex.agent.data.db.entity

/**
 * messages_fts 全文搜索记录：rowId 与分词文本 tokens。
 */
data class MessageFtsEntity(
    val rowId: Long,
    val tokens: String
)
