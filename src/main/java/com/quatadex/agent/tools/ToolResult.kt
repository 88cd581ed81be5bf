package com.quatadex.agent.tools

/**
 * Value returned from a [Tool] invocation.
 *
 * @property contentForModel Human/LLM-readable summary echoed into the next
 *   model turn. Keep concise.
 * @property display Optional structured payload for the UI — See [ToolDisplay].
 * @property isError True if the call failed; the summary should describe the
 *   failure so the model can recover.
 */
data class ToolResult(
    val contentForModel: String,
    val display: ToolDisplay? = null,
    val isError: Boolean = false,
)
