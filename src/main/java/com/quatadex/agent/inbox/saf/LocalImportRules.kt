package com.quatadex.agent.inbox.saf

import java.util.Locale

/**
 * Which local files can be imported: images go to vision OCR, PDFs, .xlsx and plain-text files are
 * read as attachments. The extension (or else the MIME type) decides, and the file's first bytes
 * must match it when they are given.
 */
internal object LocalImportRules {
    const val LARGE_BATCH_ITEM_THRESHOLD = 30
    const val LARGE_BATCH_PDF_THRESHOLD = 10
    const val LEGACY_SHEET_REASON = "暂不支持 .xls / WPS .et 表格，请截图发来，或用 WPS 另存为 .xlsx"

    private val IMAGE_EXTENSIONS = setOf("jpg", "jpeg", "png", "webp", "gif")
    private val TEXT_EXTENSIONS = setOf("txt", "md", "csv", "tsv", "log", "json")
    private val MIME_EXTENSIONS = mapOf(
        "image/jpeg" to "jpg", "image/png" to "png", "image/webp" to "webp", "image/gif" to "gif",
        "application/pdf" to "pdf", "text/plain" to "txt", "text/markdown" to "md", "text/csv" to "csv",
        "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet" to "xlsx",
        "application/vnd.ms-excel" to "xls",
    )

    /** The lower-case extension after the last dot, or null when the name has none. */
    fun extractExtension(displayName: String): String? =
        displayName.substringAfterLast('.', "").lowercase(Locale.ROOT).takeIf { it.isNotEmpty() && it.length <= 8 }

    /** Strictly more than 30 files or 10 PDFs needs the user's confirmation. */
    fun needsLargeBatchConfirmation(totalCount: Int, pdfCount: Int): Boolean =
        totalCount > LARGE_BATCH_ITEM_THRESHOLD || pdfCount > LARGE_BATCH_PDF_THRESHOLD

    fun classify(displayName: String, mimeType: String?, header: ByteArray? = null): ImportFileClassification {
        val ext = extractExtension(displayName)
            ?: mimeType?.lowercase(Locale.ROOT)?.substringBefore(';')?.let(MIME_EXTENSIONS::get)
            ?: return ImportFileClassification.Unsupported("无法识别文件类型：$displayName")
        val normalized = if (ext == "jpeg") "jpg" else ext
        val supported = when (normalized) {
            "xls", "et" -> return ImportFileClassification.Unsupported(LEGACY_SHEET_REASON)
            in IMAGE_EXTENSIONS -> ImportFileClassification.Supported("image", normalized)
            "pdf" -> ImportFileClassification.Supported("file", normalized, isPdf = true)
            "xlsx" -> ImportFileClassification.Supported("file", normalized)
            in TEXT_EXTENSIONS -> ImportFileClassification.Supported("file", normalized)
            else -> return ImportFileClassification.Unsupported("不支持的文件类型：.$normalized")
        }
        if (header != null && !headerMatches(normalized, header)) {
            return ImportFileClassification.Unsupported("文件内容与扩展名不符：$displayName")
        }
        return supported
    }

    private fun headerMatches(ext: String, header: ByteArray): Boolean {
        fun startsWith(vararg bytes: Int) = header.size >= bytes.size && bytes.indices.all { header[it] == bytes[it].toByte() }
        return when (ext) {
            "pdf" -> startsWith(0x25, 0x50, 0x44, 0x46)
            "xlsx" -> startsWith(0x50, 0x4B, 0x03, 0x04)
            "png" -> startsWith(0x89, 0x50, 0x4E, 0x47)
            "jpg" -> startsWith(0xFF, 0xD8, 0xFF)
            "gif" -> startsWith(0x47, 0x49, 0x46, 0x38)
            "webp" -> startsWith(0x52, 0x49, 0x46, 0x46) && header.size >= 12 &&
                String(header, 8, 4, Charsets.US_ASCII) == "WEBP"
            else -> header.isNotEmpty()
        }
    }
}
