package com.quatadex.agent.tools.builtin

import com.quatadex.agent.tools.ToolDisplay
import kotlinx.serialization.Serializable

/** 回复选项的结构化展示。 */
@Serializable
data class ReplyOptionsDisplay(
    val strategy: String? = null,
    val options: List<ReplyOptionItem>,
) : ToolDisplay
