/*
 * Serializable memory-entry draft in which only content has no default value.
 */
package com.quatadex.agent.inbox.stage2

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * validUntilDays is serialized under the name valid_until_days and defaults to null.
 */
@Serializable
data class ArchivedMemoryDraft(
    val scope: String = "client",
    val kind: String = "client_profile",
    val content: String,
    val pinned: Boolean = false,
    @SerialName("valid_until_days")
    val validUntilDays: Int? = null,
    val reason: String = "收件箱 Stage 2b 归档提取"
)
