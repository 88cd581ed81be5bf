/*
 * Exports a stored quote through QuoteExportService in the format each subclass supplies. execute
 * rejects calls outside a client's thread and reads an optional numeric quote id. It then calls
 * the service and encodes the resulting display with the shared Json. Content errors from the
 * service become error results rather than exceptions.
 */
package com.quatadex.agent.tools.builtin

import com.quatadex.agent.core.common.AppError
import com.quatadex.agent.quote.QuoteExportFormat
import com.quatadex.agent.quote.QuoteExportService
import com.quatadex.agent.tools.Tool
import com.quatadex.agent.tools.ToolContext
import com.quatadex.agent.tools.ToolResult
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonObject

/**
 * 报价单导出工具的公共骨架：参数声明与执行流程共用，子类只需提供 [format]。
 */
abstract class BaseQuoteExportTool(
    private val exportService: QuoteExportService,
    private val json: Json,
) : Tool {

    /** JSON Schema：仅一个可选的 quoteId 字符串参数。 */
    override val parameters: JsonObject = buildJsonObject {
        put("type", "object")
        putJsonObject("properties") {
            putJsonObject("quoteId") {
                put("type", "string")
                put("description", "要导出的报价单编号（数字字符串）；留空则自动选取当前客户的最新报价单")
            }
        }
    }

    protected abstract val format: QuoteExportFormat

    override suspend fun execute(args: JsonObject, ctx: ToolContext): ToolResult {
        // A client id is required for the export, so global threads and threads without a client
        // are rejected before any argument is read.
        if (ctx.isGlobalThread || ctx.clientId == null) {
            return ToolResult(
                "请切换到报价所属客户的窗口后导出",
                isError = true,
            )
        }
        // Accepts quoteId or quote_id. An absent or blank value passes null to the service, while
        // a non-numeric value such as "Q12" returns an error result.
        val quoteId = args.optScalarString("quoteId", "quote_id")
            ?.let { raw -> raw.toLongOrNull() ?: return ToolResult("报价单编号格式无效：\"$raw\"", isError = true) }
        return try {
            val result = exportService.exportStoredQuote(
                quoteId = quoteId,
                clientId = ctx.clientId,
                format = format,
            )
            val display = QuoteExportDisplay.fromResult(result)
            ToolResult(
                QuoteExportToolCodec.encode(display, json),
                display = display,
                isError = false,
            )
        } catch (error: AppError.Content) {
            // Only AppError.Content becomes an error result; other exceptions propagate to the
            // caller.
            ToolResult(error.message, isError = true)
        }
    }

    /**
     * Returns the trimmed content of the first key holding a non-blank primitive. Nulls, objects,
     * arrays and blanks fall through, so quoteId " " with quote_id "42" yields "42".
     */
    private fun JsonObject.optScalarString(vararg keys: String): String? {
        for (key in keys) {
            val element = this[key] ?: continue
            if (element is JsonNull) continue
            if (element !is JsonPrimitive) continue
            val normalized = element.content.trim()
            if (normalized.isNotEmpty()) return normalized
        }
        return null
    }
}
