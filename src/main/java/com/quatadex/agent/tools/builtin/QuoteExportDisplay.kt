/*
 * Holds a quote export result as plain serializable fields for tool display, turning the result's
 * File objects into absolute path strings; fromResult maps each field across.
 */
package com.quatadex.agent.tools.builtin

import com.quatadex.agent.quote.QuoteExportFormat
import com.quatadex.agent.quote.QuoteExportResult
import com.quatadex.agent.tools.ToolDisplay
import kotlinx.serialization.Serializable

/**
 * The type field defaults to TYPE; kotlinx.serialization writes it only when the Json instance
 * encodes defaults.
 */
@Serializable
data class QuoteExportDisplay(
    val type: String = TYPE,
    val format: QuoteExportFormat,
    val quoteId: Long? = null,
    val clientId: Long? = null,
    val filePath: String,
    val archivePath: String? = null,
    val fileName: String,
    val mimeType: String,
    val pageCount: Int? = null,
    val exportId: String? = null,
) : ToolDisplay {
    companion object {
        const val TYPE = "quote_export_result"

        /**
         * archivePath stays null when the result has no archive copy file.
         */
        fun fromResult(result: QuoteExportResult): QuoteExportDisplay =
            QuoteExportDisplay(
                format = result.format,
                quoteId = result.quoteId,
                clientId = result.clientId,
                filePath = result.file.absolutePath,
                archivePath = result.archiveCopyFile?.absolutePath,
                fileName = result.fileName,
                mimeType = result.mimeType,
                pageCount = result.pageCount,
                exportId = result.exportId,
            )
    }
}
