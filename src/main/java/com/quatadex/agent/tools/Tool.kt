package com.quatadex.agent.tools

import kotlinx.serialization.json.JsonObject

/**
 * A single callable action exposed to the agent.
 */
interface Tool {
    /** Stable tool name as exposed to the LLM. */
    val name: String

    /** Natural-language description used by the model to pick this tool. */
    val description: String

    /**
     * JSON Schema describing the function parameters as a JsonObject.
     * Must be a JSON Schema object (`{"type":"object","properties":{...}}`).
     */
    val parameters: JsonObject

    /**
     * Runs the action. [args] is the parsed JSON object from the LLM call.
     */
    suspend fun execute(args: JsonObject, ctx: ToolContext): ToolResult
}
