/*
 * Each tier pairs a scale factor with a label; STANDARD leaves size unchanged.
 */
package com.quatadex.agent.core.settings

import kotlinx.serialization.Serializable

/**
 * 字号三档。
 */
@Serializable
enum class FontSizeTier(val multiplier: Float, val displayName: String) {
    STANDARD(1.0f, "标准"),
    LARGE(1.3f, "大号"),
    EXTRA_LARGE(1.6f, "超大号"),
}
