/*
 * Offers the agent a reply-suggestion tool: the schema describes an optional strategy and a list
 * of labelled options, and execute passes the model's arguments to ReplyOptionsParser. A null
 * parse becomes an error result, while a parsed result is returned both as a numbered text summary
 * for the model and as a display object.
 */
package com.quatadex.agent.tools.builtin

import com.quatadex.agent.tools.Tool
import com.quatadex.agent.tools.ToolContext
import com.quatadex.agent.tools.ToolResult
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonObject

class PresentReplyOptionsTool : Tool {
    override val name: String = "present_reply_options"
    override val description: String = "输出 2–3 条可直接复制发送给客户的微信口语回复建议卡（每条含语气标签 label 和口语正文 text，可选策略说明 strategy）。"

    override val parameters: JsonObject = buildJsonObject {
        put("type", "object")
        putJsonObject("properties") {
            putJsonObject("strategy") {
                put("type", "string")
                put("description", "简短沟通策略说明")
            }
            putJsonObject("options") {
                put("description", "话术建议列表（array of {label, text, note?}）")
                putJsonObject("items") {
                    put("type", "object")
                    putJsonObject("properties") {
                        putJsonObject("label") {
                            put("type", "string")
                            put("description", "版本/语气标签，如 '温和稳妥版'")
                        }
                        putJsonObject("text") {
                            put("type", "string")
                            put("description", "可直接复制发给客户的口语正文")
                        }
                        putJsonObject("note") {
                            put("type", "string")
                            put("description", "可选适用场景补充")
                        }
                    }
                }
            }
        }
        // Nothing is required at schema level, so any argument object reaches execute and
        // rejecting unusable input is left to the parser.
        put("required", JsonArray(emptyList()))
    }

    override suspend fun execute(args: JsonObject, ctx: ToolContext): ToolResult {
        // When parseElement yields null, the call ends here with isError set and no display.
        val display = ReplyOptionsParser.parseElement(args)
            ?: return ToolResult(
                "工具 'present_reply_options' 参数缺少有效话术正文（至少提供 1 条非空 options[].text）。",
                isError = true,
            )

        // With a strategy and two options, the text is the header line, then "策略：…", then "1.
        // 【label】text" and "2. …". Option notes are left out, and trim drops the final newline.
        val summary = buildString {
            appendLine("已生成 ${display.options.size} 条话术建议卡展示给用户：")
            display.strategy?.let { appendLine("策略：$it") }
            display.options.forEachIndexed { idx, option ->
                appendLine("${idx + 1}. 【${option.label}】${option.text}")
            }
        }.trim()

        // The model reads only the summary, while display carries the parsed options.
        return ToolResult(
            contentForModel = summary,
            display = display,
            isError = false,
        )
    }
}
