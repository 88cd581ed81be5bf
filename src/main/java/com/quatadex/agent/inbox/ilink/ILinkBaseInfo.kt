/*
 * Serializable metadata that maps its properties to snake_case JSON keys, with fixed default
 * version and agent strings.
 */
package com.quatadex.agent.inbox.ilink

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class ILinkBaseInfo(
    @SerialName("channel_version")
    val channelVersion: String = "2.4.10",
    @SerialName("bot_agent")
    val botAgent: String = "DreamFlutterMobile/1.0",
)
