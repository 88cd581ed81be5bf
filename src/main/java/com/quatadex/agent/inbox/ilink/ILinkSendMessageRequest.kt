/*
 * Request body pairing one message with base_info, which defaults to a fresh ILinkBaseInfo().
 */
package com.quatadex.agent.inbox.ilink

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class ILinkSendMessageRequest(
    val msg: ILinkWeixinMessage,
    @SerialName("base_info") val baseInfo: ILinkBaseInfo = ILinkBaseInfo()
)
