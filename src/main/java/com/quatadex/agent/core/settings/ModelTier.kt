/*
 * Each level carries a user-facing label and is serializable.
 */
package com.quatadex.agent.core.settings

import kotlinx.serialization.Serializable

/** 模型等级 */
@Serializable
enum class ModelTier(val displayName: String) {
    STANDARD("标准模式"),
    ECONOMY("经济模式"),
    PRO("增强模式"),
}
