package com.quatadex.agent.memory

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** 从对话中提取出的一条硬事实。 */
@Serializable
data class ExtractedFactDto(
    @SerialName("fact_key")
    val factKey: String,
    @SerialName("value_text")
    val valueText: String,
    @SerialName("value_decimal")
    val valueDecimal: String? = null,
    val unit: String? = null,
    val confidence: String = "agent_inferred",
    val reason: String = "对话自动提取硬事实",
)
