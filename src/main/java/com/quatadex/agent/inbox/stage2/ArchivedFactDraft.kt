/*
 * One extracted fact draft, read from snake_case JSON keys; only the key and text fields are
 * required.
 */
package com.quatadex.agent.inbox.stage2

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
internal data class ArchivedFactDraft(
    @SerialName("fact_key")
    val factKey: String,
    @SerialName("value_text")
    val valueText: String,
    @SerialName("value_decimal")
    val valueDecimal: String? = null,
    val unit: String? = null,
    val reason: String = "收件箱 Stage 2b 归档提取",
)
