/*
 * Serializable record pairing a model tier with a reasoning effort and chat model routes.
 */
package com.quatadex.agent.core.settings

import kotlinx.serialization.Serializable

@Serializable
data class ModelTierProfile(
    val tier: ModelTier = ModelTier.STANDARD,
    val reasoningEffort: String = DEFAULT_REASONING_EFFORT,
    val routes: List<ChatModelRoute> = emptyList(),
) {
    companion object {
        /**
         * Effort applied when a profile omits one.
         */
        const val DEFAULT_REASONING_EFFORT: String = "low"
    }
}
