/*
 * Exposes knowledge-base full-text search as an agent tool. `execute` reads `query`, an optional
 * `path_prefix` and `limit`, derives an access scope from the tool context, and delegates to
 * `KbRepository.search`. An error result becomes an error `ToolResult`. An empty hit list becomes
 * a plain non-error message naming the query. Otherwise the hits are rendered as a numbered list
 * under a line giving the hit count.
 */
package com.quatadex.agent.tools.builtin

import com.quatadex.agent.kb.KbRepository
import com.quatadex.agent.kb.KbSearchResult
import com.quatadex.agent.kb.PathPolicy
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

/**
 * kb_search 工具 —— 在资料库中全文检索并返回片段摘要。
 *
 * 底层调用 [KbRepository.search]，使用 FTS4 全文检索，
 * 自动按当前客户 / 全局窗口作用域过滤。
 */
class KbSearchTool(
    private val kbRepository: KbRepository,
) : Tool {

    override val name = "kb_search"
    override val description = "使用 FTS4 全文检索资料库文本片段，自动按当前客户/全局窗口作用域过滤。"

    override val parameters = buildJsonObject {
        put("type", "object")
        putJsonObject("properties") {
            putJsonObject("query") {
                put("type", "string")
                put("description", "检索关键词或短语，例如 '防水规范'、'预算'、'门窗'")
            }
            putJsonObject("path_prefix") {
                put("type", "string")
                put("description", "可选，限定在指定目录前缀下检索，例如 '03_装修知识与工艺'")
            }
            putJsonObject("limit") {
                put("type", "integer")
                put("description", "可选，返回条数上限（1–20，默认 8）")
            }
        }
        put("required", JsonArray(listOf(JsonPrimitive("query"))))
    }

    override suspend fun execute(args: JsonObject, ctx: ToolContext): ToolResult {
        // A missing `query` becomes an empty string, which is passed to `search` as is.
        val query = (args["query"] as? JsonPrimitive)?.contentOrNull.orEmpty()
        // Unlike `query`, an absent `path_prefix` stays null, so the search gets no prefix at all
        // rather than an empty one.
        val pathPrefix = (args["path_prefix"] as? JsonPrimitive)?.contentOrNull
        // A non-integer or absent `limit` falls back to `DEFAULT_SEARCH_LIMIT`, and other values
        // are forwarded without clamping.
        val limit = (args["limit"] as? JsonPrimitive)?.intOrNull ?: KbRepository.DEFAULT_SEARCH_LIMIT

        val accessScope = PathPolicy.AccessScope.fromToolContext(ctx)
        return when (val result = kbRepository.search(query, accessScope, limit, pathPrefix)) {
            is KbSearchResult.Error -> ToolResult(result.message, isError = true)
            is KbSearchResult.Success -> {
                // No hits is a normal outcome, so the message is not flagged as an error. It
                // echoes the query returned in the result.
                if (result.hits.isEmpty()) {
                    ToolResult("未检索到与 '${result.query}' 匹配的资料库片段。")
                } else {
                    // Despite its name, `sb` is a plain `String`. With two hits it holds blocks
                    // "1. [path]（title · 片段#n）" and "2. …", each followed by its snippet on the
                    // next line, with a blank line between blocks.
                    val sb = result.hits.mapIndexed { index, hit ->
                        "${index + 1}. [${hit.relativePath}]（${hit.title} · 片段#${hit.chunkOrd}）\n${hit.snippet}"
                    }.joinToString("\n\n")
                    // The count reported is `hits.size`, the number actually returned, which may
                    // be below the requested limit.
                    ToolResult("检索 '${result.query}' 命中 ${result.hits.size} 条：\n$sb")
                }
            }
        }
    }
}
