/*
 * Holds one tool call's id, name and arguments string, and its type defaults to function.
 */
package com.quatadex.agent.llm.dto

data class ToolCall(
    val id: String,
    val name: String,
    val arguments: String,
    val type: String = "function",
)
