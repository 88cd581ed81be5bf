/*
 * Carries one route's self-check result: its identifiers plus a status each for streaming, usage,
 * tools and vision.
 */
package com.quatadex.agent.llm

import kotlinx.serialization.Serializable

/**
 * When decoding, a missing detail field takes its empty-string default.
 */
@Serializable
data class RouteSelfCheckItem(
    val routeId: String,
    val channelName: String,
    val modelId: String,
    val streaming: CapabilityCheckStatus,
    val usage: CapabilityCheckStatus,
    val tools: CapabilityCheckStatus,
    val vision: CapabilityCheckStatus,
    val detail: String = ""
)
