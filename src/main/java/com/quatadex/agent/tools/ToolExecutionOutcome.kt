package com.quatadex.agent.tools

/**
 * What the executor returns to the agent loop: a truncated model-facing payload,
 * a full payload, an optional [ToolDisplay], and an error flag.
 */
data class ToolExecutionOutcome(
    val fullContent: String,
    val modelContent: String,
    val display: ToolDisplay? = null,
    val isError: Boolean = false,
)
