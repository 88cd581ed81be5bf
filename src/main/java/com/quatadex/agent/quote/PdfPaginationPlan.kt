/*
 * Page size in points plus the ordered pages that PdfPaginationPlanner produced.
 */
package com.quatadex.agent.quote

data class PdfPaginationPlan(
    val pageWidthPt: Int,
    val pageHeightPt: Int,
    val pages: List<PdfPlannedPage>,
)
