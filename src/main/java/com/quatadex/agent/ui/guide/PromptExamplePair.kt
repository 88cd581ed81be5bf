package com.quatadex.agent.ui.guide

/**
 * Internal to the guide: the screen builds its prompt examples from these pairs.
 */
internal data class PromptExamplePair(
    val sceneTitle: String,
    val weakPrompt: String,
    val strongPrompt: String,
    val whyBetter: String,
)
