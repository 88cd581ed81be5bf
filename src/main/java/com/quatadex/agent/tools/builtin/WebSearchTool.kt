/*
 * Exposes a web lookup as a tool the model can call. The JSON schema advertises a required query
 * and an optional result cap. execute validates those arguments, calls the injected
 * WebSearchProvider and turns its outcome into a ToolResult. A successful search yields a numbered
 * plain-text listing for the model plus a WebSearchToolDisplay that carries the raw items.
 * Disabled search and transient failures are caught and returned as instruction text.
 */
package com.quatadex.agent.tools.builtin

import com.quatadex.agent.core.common.AppError
import com.quatadex.agent.llm.search.WebSearchDisabledException
import com.quatadex.agent.llm.search.WebSearchProvider
import com.quatadex.agent.tools.Tool
import com.quatadex.agent.tools.ToolContext
import com.quatadex.agent.tools.ToolResult

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject

/**
 * 联网外部核实工具。
 *
 * 防幻觉关键：模型不得在无本地依据时编造规范与市场行情；当知识库与档案无答案时须调用本工具。
 * 联网搜索未启用（[com.quatadex.agent.llm.search.WebSearchDisabledException]）时返回结构化提示，模型须如实告知客户。
 */
class WebSearchTool(
    private val webSearchProvider: WebSearchProvider,
) : Tool {
    override val name: String = TOOL_NAME
    override val description: String =
        "联网核实装修工程国标规范、环保指标、材料参数或市场人工行情（仅在本地档案与知识库无明确依据时调用）。"
    /**
     * JSON Schema object handed to the model; only query is listed under required, so max_results
     * may be absent and execute then uses a default.
     */
    override val parameters: JsonObject = buildJsonObject {
        put("type", "object")
        putJsonObject("properties") {
            putJsonObject("query") {
                put("type", "string")
                put(
                    "description",
                    "精简明确的中文联网搜索关键词，例如“GB 50325 室内甲醛限值”或“2026 家装水电人工行情”",
                )
            }
            putJsonObject("max_results") {
                put("type", "integer")
                put("description", "返回结果条数上限，默认 5，范围 1-10")
            }
        }
        putJsonArray("required") {
            add(JsonPrimitive("query"))
        }
    }

    override suspend fun execute(args: JsonObject, ctx: ToolContext): ToolResult {
        // Objects, arrays, JSON null and whitespace-only input all become an empty string here and
        // are rejected with an error result before any search runs; a bare number such as 123 is
        // accepted as the text "123".
        val query = (args["query"] as? JsonPrimitive)?.contentOrNull?.trim().orEmpty()
        if (query.isEmpty()) {
            return ToolResult("参数 query 不能为空", isError = true)
        }
        // intOrNull also parses string content, so "7" and 7 both give 7, while unparsable values
        // such as "abc" fall back to the provider default.
        val maxResults = (args["max_results"] as? JsonPrimitive)?.intOrNull ?: WebSearchProvider.DEFAULT_MAX_RESULTS

        val search = try {
            // The cap is clamped after defaulting, so 25 becomes 10 and 0 or -3 becomes 1.
            webSearchProvider.search(query, maxResults.coerceIn(1, 10))
        } catch (_: WebSearchDisabledException) {
            return ToolResult(
                contentForModel = "未开启联网搜索（管理员设置当前设为关闭）。请明确告知客户当前未启用联网检索，切勿编造外部依据。",
                display = null,
                isError = true,
            )
        } catch (e: AppError.Transient) {
            return ToolResult(
                contentForModel = buildString {
                    append("联网检索暂时超时或连接受限（")
                    append(e.message)
                    append("）。请不要中断对话，先基于本地知识库与客户档案如实回答，")
                    append("并明确告知用户「当前联网核实超时，未查到最新网络依据，建议现场或向厂家核实」，")
                    append("严禁编造数字或规范。")
                },
                display = null,
                isError = false,
            )
        }

        val text = buildString {
            append("[联网核实] 来源：")
            append(search.providerLabel)
            append(" | 查询：")
            append(query)
            append('\n')
            // The summary line appears only when the provider supplied non-blank text.
            if (!search.answerSummary.isNullOrBlank()) {
                append("摘要：").append(search.answerSummary).append('\n')
            }
            if (search.items.isEmpty()) {
                append("未检索到匹配的公开网页结果；请如实说明未查到确切依据并建议现场/官方核实。\n")
            } else {
                // Items are numbered from 1, and blank url, site name or snippet fields are
                // skipped, so an item may show only its title.
                search.items.forEachIndexed { idx, item ->
                    append("${idx + 1}. ").append(item.title).append('\n')
                    if (item.url.isNotBlank()) append("   链接：").append(item.url).append('\n')
                    if (!item.siteName.isNullOrBlank()) append("   站点：").append(item.siteName).append('\n')
                    if (item.snippet.isNotBlank()) append("   摘要：").append(item.snippet).append('\n')
                }
                // The citation-tag instruction is added only when at least one item was listed.
                append("回答客户时请在对应结论旁标注 `[联网核实]`。\n")
            }
        }.trim()

        // The display takes query from the search result rather than from the trimmed local query,
        // and passes search.items through for structured rendering.
        return ToolResult(
            contentForModel = text,
            display = WebSearchToolDisplay(
                query = search.query,
                providerLabel = search.providerLabel,
                items = search.items,
            ),
            isError = false,
        )
    }

    companion object {
        /**
         * Compile-time constant that backs the name property.
         */
        const val TOOL_NAME = "web_search"
    }
}
