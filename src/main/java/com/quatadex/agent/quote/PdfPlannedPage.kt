/*
 * Describes one planned PDF page: its vertical anchor positions, its rows, and whether the summary
 * or a repeated table header appears.
 */
package com.quatadex.agent.quote

data class PdfPlannedPage(
    val pageNumber: Int,
    val isFirstPage: Boolean,
    val headerBottomY: Float,
    val tableHeaderTopY: Float,
    val rows: List<PdfPlacedRow>,
    val includeSummary: Boolean,
    val summaryTopY: Float?,
    val repeatTableHeader: Boolean
)
