/*
 * Holds one page's normalized text, its non-whitespace count and vision flag.
 */
package com.quatadex.agent.doc

data class PdfPageText(
    val pageNumber: Int,
    val text: String,
    val charCount: Int,
    val needsVisionFallback: Boolean,
)
