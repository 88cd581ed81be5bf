package com.quatadex.agent.ui.guide

/**
 * Private to this file; no code outside it can create or read these pairs.
 */
private data class PromptExamplePair(
    val sceneTitle: String,
    val weakPrompt: String,
    val strongPrompt: String,
    val whyBetter: String,
)
