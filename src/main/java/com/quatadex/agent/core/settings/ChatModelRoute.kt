package com.quatadex.agent.core.settings

import kotlinx.serialization.Serializable

/**
 * 渠道·模型 关系表。
 * 一个渠道可配多个模型，一个模型可由多个渠道提供。
 * supports* 为调用侧能力开关，默认全开。
 */
@Serializable
data class ChatModelRoute(
    val id: String,
    val channelId: String,
    val modelId: String,
    val enabled: Boolean = true,
    val supportsVision: Boolean = true,
    val supportsTools: Boolean = true,
    val supportsStreamUsage: Boolean = true,
    val supportsReasoningEffort: Boolean = true,
    // 优先使用 max_completion_tokens 字段而非 max_tokens。
    val preferMaxCompletionTokens: Boolean = false,
    // 是否向上游发送 temperature。
    val allowTemperature: Boolean = true,
)
