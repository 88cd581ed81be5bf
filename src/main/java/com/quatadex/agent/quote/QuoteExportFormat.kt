/*
 * Defines the two supported quote export formats, each pairing a lowercase file extension with its
 * MIME type and a display label.
 */
package com.quatadex.agent.quote

/**
 * 报价导出支持的格式。
 */
enum class QuoteExportFormat(
    val extension: String,
    val mimeType: String,
    val label: String,
) {
    PDF(
        extension = "pdf",
        mimeType = "application/pdf",
        label = "PDF 报价单",
    ),
    XLSX(
        extension = "xlsx",
        mimeType = "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet",
        label = "Excel 报价单",
    ),
}
