/*
 * Sets the name, description and PDF format for a BaseQuoteExportTool built with the given export
 * service.
 */
package com.quatadex.agent.tools.builtin

import com.quatadex.agent.quote.QuoteExportFormat
import com.quatadex.agent.quote.QuoteExportService
import kotlinx.serialization.json.Json

class QuoteExportPdfTool(
    exportService: QuoteExportService,
    json: Json = Json {
        /**
         * Encoding defaults keeps default-valued fields, such as a display's type, in the JSON
         * output.
         */
        ignoreUnknownKeys = true
        isLenient = true
        encodeDefaults = true
    },
) : BaseQuoteExportTool(exportService, json) {
    override val name: String = TOOL_NAME
    override val description: String =
        "将当前客户的最新（或指定编号）报价单渲染为 A4 多页 PDF 文件，支持跨页重复表头与微信分享。"
    override val format: QuoteExportFormat = QuoteExportFormat.PDF

    companion object {
        const val TOOL_NAME = "quote_export_pdf"
    }
}
