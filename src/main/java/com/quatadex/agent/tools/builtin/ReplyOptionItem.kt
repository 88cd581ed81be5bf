package com.quatadex.agent.tools.builtin

import kotlinx.serialization.Serializable

/**
 * 一项候选回复。
 *
 * label: 按钮短标签。
 * text: 选项对应的完整文本。
 * note: 可选短提示文字。
 */
@Serializable
data class ReplyOptionItem(
    val label: String,
    val text: String,
    val note: String? = null,
)
