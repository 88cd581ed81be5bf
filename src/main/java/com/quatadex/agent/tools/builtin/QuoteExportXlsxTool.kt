/*
 * Registers the quote export as the quote_export_xlsx tool in XLSX format. Everything beyond its
 * name, description and format comes from BaseQuoteExportTool, which receives the service and a
 * lenient Json that writes default-valued fields.
 */
package com.quatadex.agent.tools.builtin

import com.quatadex.agent.quote.QuoteExportFormat
import com.quatadex.agent.quote.QuoteExportService
import kotlinx.serialization.json.Json

class QuoteExportXlsxTool(
    exportService: QuoteExportService,
    json: Json =
        Json {
            ignoreUnknownKeys = true
            isLenient = true
            encodeDefaults = true
        },
) : BaseQuoteExportTool(exportService, json) {
    override val name: String = TOOL_NAME

    override val description: String =
        "将当前客户的最新（或指定编号）报价单导出为标准 Excel (.xlsx) 明细表，供客户存档或二次编辑。"

    override val format: QuoteExportFormat = QuoteExportFormat.XLSX

    companion object {
        const val TOOL_NAME = "quote_export_xlsx"
    }
}
