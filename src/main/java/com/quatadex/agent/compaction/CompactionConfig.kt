/*
 * Carries soft and hard token thresholds for compaction, which default to AppSettings constants,
 * plus a summaryModelId string.
 */
package com.quatadex.agent.compaction

import com.quatadex.agent.core.settings.AppSettings

data class CompactionConfig(
    val softThresholdTokens: Int = AppSettings.DEFAULT_SOFT_THRESHOLD_TOKENS,
    val hardThresholdTokens: Int = AppSettings.DEFAULT_HARD_THRESHOLD_TOKENS,
    val summaryModelId: String = ""
)
