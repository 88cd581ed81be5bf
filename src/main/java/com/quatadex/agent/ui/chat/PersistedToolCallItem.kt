/*
 * Serializable tool call record; every field defaults to an empty string, so decoding tolerates
 * missing keys.
 */
package com.quatadex.agent.ui.chat

import kotlinx.serialization.Serializable

@Serializable
data class PersistedToolCallItem(
    val id: String = "",
    val name: String = "",
    val arguments: String = "",
)
