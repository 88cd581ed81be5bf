/*
 * Exposed to the model under the name and JSON schema below, with query required and limit
 * optional. execute checks the arguments, searches the calling thread through the provider, and
 * returns the hits as a text list or a not-found note.
 */
package com.quatadex.agent.tools.builtin

import com.quatadex.agent.tools.Tool
import com.quatadex.agent.tools.ToolContext
import com.quatadex.agent.tools.ToolResult
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonObject

/** Searches the current thread's earlier messages by keyword. */
class HistorySearchTool(
    private val provider: HistorySearchProvider,
) : Tool {
    override val name: String = "history_search"
    override val description: String = "按关键词检索当前对话窗口的历史聊天记录，返回匹配消息的片段。"

    override val parameters: JsonObject = buildJsonObject {
        put("type", "object")
        putJsonObject("properties") {
            putJsonObject("query") {
                put("type", "string")
                put("description", "检索关键词")
            }
            putJsonObject("limit") {
                put("type", "integer")
                put("description", "最多返回条数，默认 10")
            }
        }
        put("required", JsonArray(listOf(JsonPrimitive("query"))))
    }

    override suspend fun execute(args: JsonObject, ctx: ToolContext): ToolResult {
        // A missing, null or blank query returns an error result instead of throwing; a number
        // given as query is taken as its text.
        val query = (args["query"] as? JsonPrimitive)?.contentOrNull?.trim().orEmpty()
        if (query.isEmpty()) return ToolResult("history_search 必须提供 query", isError = true)
        // A limit that is absent or not an integer falls back to 10; no bounds are applied here,
        // so 0 or negatives reach the provider unchanged.
        val limit = (args["limit"] as? JsonPrimitive)?.intOrNull ?: 10
        val hits = provider.search(ctx.threadId, query, limit)
        if (hits.isEmpty()) return ToolResult("未找到与「$query」相关的历史消息。")
        // Each hit becomes a line such as "- #42 [role] snippet", under a header with the hit
        // count.
        return ToolResult(
            hits.joinToString("\n", prefix = "找到 ${hits.size} 条相关历史消息：\n") { "- #${it.messageId} [${it.role}] ${it.snippet}" },
        )
    }
}
