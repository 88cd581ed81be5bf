/*
 * Serializable record of one capability check: its outcome, elapsed milliseconds, optional HTTP
 * status and detail text.
 */
package com.quatadex.agent.llm

import kotlinx.serialization.Serializable

@Serializable
data class CapabilityProbeItem(
    val capability: RelayCapability,
    val status: CapabilityCheckStatus,
    val durationMs: Long,
    val httpStatus: Int? = null,
    val detail: String = "",
)
