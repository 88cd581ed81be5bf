/*
 * Describes a referenced message; every field defaults to null so absent JSON keys still decode,
 * and svrId is read through LosslessIdSerializer into a String.
 */
package com.quatadex.agent.inbox.ilink

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class ILinkRefMessage(
    @SerialName("message_item") val messageItem: ILinkMessageItem? = null,
    val title: String? = null,
    @Serializable(with = LosslessIdSerializer::class)
    @SerialName("svr_id") val svrId: String? = null,
    @SerialName("partial_text") val partialText: ILinkPartialText? = null
)
