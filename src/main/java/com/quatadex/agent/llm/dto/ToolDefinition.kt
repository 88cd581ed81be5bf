/*
 * Describes a tool by its name, its description and a JSON object of parameters.
 */
package com.quatadex.agent.llm.dto

import kotlinx.serialization.json.JsonObject

data class ToolDefinition(
    val name: String,
    val description: String,
    val parameters: JsonObject,
)
