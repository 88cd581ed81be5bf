package com.quatadex.agent.core.settings

import kotlinx.serialization.Serializable

/**
 * 中转层超时 / 并发 / 限流配置。
 */
@Serializable
data class RelayTimeoutsConfig(
    /** 所有 chat 请求共用的 TCP connect 超时。 */
    val connectTimeoutMs: Long = 6_000L,
    /** 前台流式首 token (TTFT) 超时。 */
    val foregroundTtftTimeoutMs: Long = 18_000L,
    /** 前台流式 thinking 阶段超时。 */
    val foregroundThinkingTimeoutMs: Long = 30_000L,
    /** 前台流式 chunk idle 超时。 */
    val chunkIdleTimeoutMs: Long = 25_000L,
    /** 后台单次 completion 的 TTFT 超时。 */
    val backgroundTtftTimeoutMs: Long = 30_000L,
    /** 后台单次 completion 的总 wall-clock 超时。 */
    val backgroundTotalTimeoutMs: Long = 60_000L,
    /** web 搜索单次调用的 wall-clock 超时。 */
    val webSearchTimeoutMs: Long = 15_000L,
    /** 音频单次调用的 wall-clock 超时。 */
    val audioTimeoutMs: Long = 30_000L,
    /** 图片生成 (含异步轮询) 的 wall-clock 超时。 */
    val imageGenTimeoutMs: Long = 180_000L,
    /** 图片生成异步 poll 的轮询间隔。 */
    val imagePollIntervalMs: Long = 3_000L,
    /** 前台最大并发上游请求数。 */
    val maxConcurrency: Int = 4,
    /** 后台最大并发。 */
    val maxBackgroundConcurrency: Int = 2,
    /** 客户端软限速阈值 (rpm)。 */
    val softRpmLimit: Int = 20,
    /** 断路器 TRANSIENT 连续失败阈值。 */
    val circuitBreakerTransientThreshold: Int = 2,
    /** 断路器 TRANSIENT 冷却时长。 */
    val circuitBreakerTransientCooldownMs: Long = 90_000L,
    /** 断路器 HARD_FAILURE 冷却时长。 */
    val circuitBreakerHardCooldownMs: Long = 300_000L,
)
