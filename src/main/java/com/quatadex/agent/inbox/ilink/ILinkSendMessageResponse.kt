/*
 * Decoded reply to a send-message request, with derived flags that callers read to classify
 * failures.
 */
package com.quatadex.agent.inbox.ilink

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class ILinkSendMessageResponse(
    @SerialName("message_id")
    @Serializable(with = LosslessIdSerializer::class)
    val messageId: String? = null,
    val ret: Int? = null,
    val errcode: Int? = null,
    val errmsg: String? = null,
    val clientId: String? = null,
) {
    /**
     * True when either code field is -14, and such a response also counts as an error.
     */
    val isStaleToken: Boolean
        get() = errcode == -14 || ret == -14

    /**
     * Null codes and zero both count as success.
     */
    val isError: Boolean
        get() = (ret != null && ret != 0) || (errcode != null && errcode != 0)
}
