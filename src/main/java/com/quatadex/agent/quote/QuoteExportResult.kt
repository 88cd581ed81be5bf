/*
 * Holds one quote export's outcome: written file, optional archive copy, name, MIME type, page
 * count.
 */
package com.quatadex.agent.quote

import java.io.File

data class QuoteExportResult(
    val format: QuoteExportFormat,
    val quoteId: Long?,
    val clientId: Long?,
    val file: File,
    val archiveCopyFile: File?,
    val fileName: String,
    val mimeType: String,
    val pageCount: Int? = null,
    val exportId: String? = null
)
