package com.quatadex.agent.inbox.ilink

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * One message as getupdates delivers it and sendmessage takes it. Every field defaults, so
 * payloads missing any key still decode.
 */
@Serializable
data class ILinkWeixinMessage(
    @SerialName("message_id")
    @Serializable(with = LosslessIdSerializer::class)
    val messageId: String? = null,
    @SerialName("from_user_id") val fromUserId: String? = null,
    @SerialName("to_user_id") val toUserId: String? = null,
    @SerialName("client_id") val clientId: String? = null,
    val seq: Long? = null,
    @SerialName("create_time_ms") val createTimeMs: Long? = null,
    @SerialName("update_time_ms") val updateTimeMs: Long? = null,
    @SerialName("session_id") val sessionId: String? = null,
    @SerialName("message_type") val messageType: Int? = null,
    @SerialName("message_state") val messageState: Int? = null,
    @SerialName("item_list") val itemList: List<ILinkMessageItem> = emptyList(),
    @SerialName("context_token") val contextToken: String? = null,
    @SerialName("run_id") val runId: String? = null,
)
