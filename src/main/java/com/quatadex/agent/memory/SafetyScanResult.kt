package com.quatadex.agent.memory

/**
 * 扫描器对一段候选文本的判定结果。
 */
sealed interface SafetyScanResult {
    /** 安全：内容未命中任何已知高危模式。 */
    data object Safe : SafetyScanResult

    /** 阻断：命中至少一条高危模式。[reasons] 是具体原因说明。 */
    data class Blocked(val reasons: List<String>) : SafetyScanResult
}
