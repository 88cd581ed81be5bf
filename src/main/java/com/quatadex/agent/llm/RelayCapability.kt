package com.quatadex.agent.llm

import kotlinx.serialization.Serializable

/**
 * 中转站能力清单。
 *
 * - STREAMING: 流式对话
 * - USAGE: token 用量
 * - TOOLS: 工具调用（function calling）
 * - VISION: 图像输入
 * - ASR: 语音转文本
 * - TTS: 文本转语音
 */
@Serializable
public enum class RelayCapability(
    public val key: String,
    public val adminLabel: String,
    public val familyLabel: String,
) {
    STREAMING("streaming", "流式文字对话", "文字对话"),
    USAGE("usage", "token 用量", "用量统计"),
    TOOLS("tools", "工具调用", "智能助手工具"),
    VISION("vision", "图像输入", "看图识图"),
    ASR("asr", "语音转文本", "语音输入"),
    TTS("tts", "文本转语音", "语音朗读"),
}
