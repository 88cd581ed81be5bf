package com.quatadex.agent.tools.builtin

import com.quatadex.agent.kb.KbListResult
import com.quatadex.agent.kb.KbRepository
import com.quatadex.agent.kb.PathPolicy
import com.quatadex.agent.tools.Tool
import com.quatadex.agent.tools.ToolContext
import com.quatadex.agent.tools.ToolResult
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonObject

/**
 * kb_list_dir 工具 —— 列出资料库目录下的子目录与文件。
 */
class KbListDirTool(
    private val kbRepository: KbRepository,
) : Tool {

    override val name = "kb_list_dir"
    override val description = "列出资料库目录下的子目录和文件；不传 path 时列出当前窗口可访问的顶层目录。"

    override val parameters = buildJsonObject {
        put("type", "object")
        putJsonObject("properties") {
            putJsonObject("path") {
                put("type", "string")
                put("description", "可选，相对工作区的目录路径，例如 '03_装修知识与工艺'，留空表示根目录")
            }
        }
    }

    override suspend fun execute(args: JsonObject, ctx: ToolContext): ToolResult {
        val path = (args["path"] as? JsonPrimitive)?.contentOrNull.orEmpty()
        val accessScope = PathPolicy.AccessScope.fromToolContext(ctx)
        return when (val result = kbRepository.listDirectory(path, accessScope)) {
            is KbListResult.Error -> ToolResult(result.message, isError = true)
            is KbListResult.Success -> {
                val dirName = result.relativePath.ifEmpty { "workspace" }
                if (result.entries.isEmpty()) {
                    ToolResult("目录 $dirName/ 为空。")
                } else {
                    val lines = result.entries.joinToString("\n") { entry ->
                        if (entry.isDirectory) "${entry.relativePath}/" else "${entry.relativePath}（${entry.sizeBytes} 字节）"
                    }
                    ToolResult("目录 $dirName/ 共 ${result.entries.size} 项：\n$lines")
                }
            }
        }
    }
}
