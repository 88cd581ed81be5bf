package com.quatadex.agent.quote

import kotlinx.serialization.Serializable

/**
 * 调用方传入的原始工程项输入。数值字段为字符串。
 */
@Serializable
data class QuoteLineInput(
    /** 如 "拆墙"、"贴瓷砖"。 */
    val name: String,
    /** 面积，默认空字符串。 */
    val area: String = "",
    /** 数量。 */
    val quantity: String,
    /** 单位，如 "㎡"、"项"、"m"。默认 "项"。 */
    val unit: String = "项",
    /** 人工单价。 */
    val laborUnitPrice: String = "0",
    /** 材料单价。 */
    val materialUnitPrice: String = "0",
    /** 材料损耗率。 */
    val lossRate: String? = null,
)
