package com.quatadex.agent.memory

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * 对话中自动抽取出的一条记忆；未给出的可选字段使用默认值。
 */
@Serializable
data class ExtractedMemoryDto(
    val scope: String = "client",

    val kind: String,

    val content: String,

    /** 默认为 `agent_inferred`。 */
    val confidence: String = "agent_inferred",

    val pinned: Boolean = false,

    @SerialName("valid_until_days")
    val validUntilDays: Int? = null,

    val reason: String = "对话自动提取记忆",
)
