package com.quatadex.agent.chat

import kotlinx.serialization.Serializable

/** Stored form of a single tool invocation. */
@Serializable
data class StoredToolCall(
    val id: String,
    val name: String,
    val arguments: String,
    val type: String = "function",
)
