package com.quatadex.agent.inbox.ilink

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * get_qrcode_status as it comes over the wire.
 */
@Serializable
data class ILinkQrStatusRawResponse(
    val status: String? = null,
    @SerialName("bot_token") val botToken: String? = null,
    @SerialName("ilink_bot_id") val ilinkBotId: String? = null,
    val baseurl: String? = null,
    @SerialName("ilink_user_id") val ilinkUserId: String? = null,
    @SerialName("redirect_host") val redirectHost: String? = null,
)
