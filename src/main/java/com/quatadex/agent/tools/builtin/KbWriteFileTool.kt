/*
 * Exposes a knowledge-base write as an agent tool: execute takes path and content from the JSON
 * arguments, passes them with the ToolContext to KbRepository.proposeWrite, and turns the returned
 * KbWriteResult into a ToolResult. Only Success gives a non-error result; NeedsConfirmation and
 * Denied both come back as errors carrying the repository's reason.
 */
package com.quatadex.agent.tools.builtin

import com.quatadex.agent.kb.KbRepository
import com.quatadex.agent.kb.KbWriteResult
import com.quatadex.agent.tools.Tool
import com.quatadex.agent.tools.ToolContext
import com.quatadex.agent.tools.ToolResult
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonObject

class KbWriteFileTool(private val kbRepository: KbRepository) : Tool {

    override val name = "kb_write_file"
    override val description = "写入或更新资料库文本文件（唯一写入口：原子落盘并同步更新全文索引）。" +
        "客户窗口仅可写本客户目录；全局窗口写共享目录需用户明确确认。"

    override val parameters = buildJsonObject {
        put("type", "object")
        putJsonObject("properties") {
            putJsonObject("path") {
                put("type", "string")
                put("description", "相对工作区的文件路径，例如 '01_客户档案/12/沟通记录/20261128_note.md'")
            }
            putJsonObject("content") {
                put("type", "string")
                put("description", "完整文件正文内容（UTF-8 文本）")
            }
        }
        // Both fields are listed as required in the schema, yet execute still checks the arguments
        // it actually receives.
        put("required", JsonArray(listOf(JsonPrimitive("path"), JsonPrimitive("content"))))
    }

    override suspend fun execute(args: JsonObject, ctx: ToolContext): ToolResult {
        // A missing or non-string path becomes an empty string and is still passed on, so
        // rejecting it is left to proposeWrite; a missing content instead returns an error before
        // the repository is called.
        val path = (args["path"] as? JsonPrimitive)?.contentOrNull ?: ""
        val content = (args["content"] as? JsonPrimitive)?.contentOrNull
            ?: return ToolResult("缺少必填参数 'content'", isError = true)
        return when (val result = kbRepository.proposeWrite(path, content, ctx)) {
            is KbWriteResult.Success -> ToolResult(
                "已写入并完成索引：${result.relativePath}（标题：${result.title}）",
                isError = false,
            )
            is KbWriteResult.NeedsConfirmation ->
                ToolResult("需要用户确认（未写入 ${result.relativePath}）：${result.reason}", isError = true)
            is KbWriteResult.Denied -> ToolResult(result.reason, isError = true)
        }
    }
}
