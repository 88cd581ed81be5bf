package com.quatadex.agent.core.settings

import kotlinx.serialization.Serializable

/**
 * Describes a relay channel, with optional custom base URLs, that can be
 * switched on or off.
 */
@Serializable
data class RelayChannelConfig(
    val id: String,
    val name: String,
    val description: String = "",
    val customBaseUrls: List<String> = emptyList(),
    val enabled: Boolean = true,
)
