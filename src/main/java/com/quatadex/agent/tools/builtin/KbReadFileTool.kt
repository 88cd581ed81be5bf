/*
 * Exposes paged reading of a knowledge-base file as an agent tool. `execute` reads `path`,
 * `start_line` and `max_lines` from the JSON arguments, derives an access scope from the tool
 * context, and passes everything to `KbRepository.readFile`. An error result becomes an error
 * `ToolResult` carrying its message. A success becomes a header line with the path, the returned
 * line range and the total line count, then a blank line and the content.
 */
package com.quatadex.agent.tools.builtin

import com.quatadex.agent.kb.KbReadResult
import com.quatadex.agent.kb.KbRepository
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
 * kb_read_file 工具 —— 按相对路径分页读取资料库文件正文。
 */
class KbReadFileTool(
    private val kbRepository: KbRepository,
) : Tool {

    override val name = "kb_read_file"
    override val description = "按相对路径读取资料库文本文件正文，支持 start_line 与 max_lines 分页读取。"

    /**
     * A JSON Schema object in which only `path` is required, so both paging fields may be absent
     * from `args`.
     */
    override val parameters = buildJsonObject {
        put("type", "object")
        putJsonObject("properties") {
            putJsonObject("path") {
                put("type", "string")
                put(
                    "description",
                    "相对工作区的文件路径，例如 '03_装修知识与工艺/防水规范.md'",
                )
            }
            putJsonObject("start_line") {
                put("type", "integer")
                put("description", "可选，起始行号（从 1 开始，默认 1）")
            }
            putJsonObject("max_lines") {
                put("type", "integer")
                put("description", "可选，最多返回行数（1–400，默认 150）")
            }
        }
        put("required", JsonArray(listOf(JsonPrimitive("path"))))
    }

    override suspend fun execute(args: JsonObject, ctx: ToolContext): ToolResult {
        // A missing or non-string-like `path` becomes an empty string, which is handed to
        // `readFile` unchanged.
        val path = (args["path"] as? JsonPrimitive)?.contentOrNull.orEmpty()
        // `intOrNull` gives null for text such as "abc", so an unparseable `start_line` falls back
        // to 1. Out-of-range numbers are forwarded as they are.
        val startLine = (args["start_line"] as? JsonPrimitive)?.intOrNull ?: 1
        val maxLines = (args["max_lines"] as? JsonPrimitive)?.intOrNull ?: KbRepository.DEFAULT_READ_MAX_LINES

        val accessScope = PathPolicy.AccessScope.fromToolContext(ctx)
        return when (val result = kbRepository.readFile(path, accessScope, startLine, maxLines)) {
            is KbReadResult.Error -> ToolResult(result.message, isError = true)
            is KbReadResult.Success -> {
                val truncNote = if (result.truncated) "，已截断" else ""
                val header =
                    "文件：${result.relativePath}（第 ${result.returnedStartLine}–${result.returnedEndLine} / 共 ${result.totalLines} 行$truncNote）"
                ToolResult("$header\n\n${result.content}")
            }
        }
    }
}
