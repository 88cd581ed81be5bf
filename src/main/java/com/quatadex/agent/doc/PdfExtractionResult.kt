package com.quatadex.agent.doc

/**
 * Text layer of a PDF: the first [processedTextPages] of [totalPages] pages, their merged text,
 * and the pages whose text is too thin (scans or drawings) for the vision path.
 */
data class PdfExtractionResult(
    val totalPages: Int,
    val processedTextPages: Int,
    val truncatedByPageLimit: Boolean,
    val pages: List<PdfPageText>,
    val visionFallbackPageNumbers: List<Int>,
    val mergedText: String,
)
