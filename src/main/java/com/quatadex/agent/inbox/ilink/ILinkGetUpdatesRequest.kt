/*
 * Request body for fetching updates, serialized with snake_case keys; an empty buffer and default
 * base info are sent unless given.
 */
package com.quatadex.agent.inbox.ilink

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class ILinkGetUpdatesRequest(
    @SerialName("get_updates_buf")
    val getUpdatesBuf: String = "",
    @SerialName("base_info")
    val baseInfo: ILinkBaseInfo = ILinkBaseInfo()
)
