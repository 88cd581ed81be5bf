package com.quatadex.agent.llm

/**
 * 路由级兼容开关。
 *
 * 每条路由自持 [RouteCompatFlags]，标记上游对各请求字段的兼容情况。
 * 默认除 [preferMaxCompletionTokens] 外全部开启。
 */
data class RouteCompatFlags(
    /** 是否向上游发送 reasoning_effort 参数。 */
    val supportsReasoningEffort: Boolean = true,
    /** streaming 调用时是否附带 stream_options.include_usage。 */
    val supportsStreamUsage: Boolean = true,
    /** 是否使用 max_completion_tokens 代替 max_tokens。 */
    val preferMaxCompletionTokens: Boolean = false,
    /** 是否发送 temperature。 */
    val allowTemperature: Boolean = true,
    /** 该模型是否支持 vision（图片输入）。 */
    val supportsVision: Boolean = true,
    /** 该模型是否支持 tools / tool_calls。 */
    val supportsTools: Boolean = true,
)
