package com.quatadex.agent.core.activation

/**
 * What an activation applied: the mode, the plan label shown in the toast and how many channel
 * keys the code carried.
 */
data class ActivationResult(
    val mode: ActivationMode,
    val accountId: String,
    val planLabel: String,
    val quotaHint: String,
    val channelCount: Int,
    val updateManifestApplied: Boolean,
)
