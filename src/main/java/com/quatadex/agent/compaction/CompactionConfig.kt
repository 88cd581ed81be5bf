package com.quatadex.agent.compaction

/**
 * The default soft threshold (60,000 tokens) sits below the hard one (80,000).
 */
data class CompactionConfig(
    val softThresholdTokens: Int = 60_000,
    val hardThresholdTokens: Int = 80_000,
    val summaryModelId: String = ""
)
