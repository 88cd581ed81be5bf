/*
 * Three outcomes a capability check can report, each with a Chinese display label.
 */
package com.quatadex.agent.llm

import kotlinx.serialization.Serializable

@Serializable
enum class CapabilityCheckStatus(val displayName: String) {
    SUPPORTED("支持"),
    UNSUPPORTED("不支持"),
    FAILED("失败"),
}
