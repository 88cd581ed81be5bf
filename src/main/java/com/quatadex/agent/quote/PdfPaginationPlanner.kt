/*
 * Lays out table rows and a summary block on A4 pages measured in points, with y growing downward
 * from the top edge. plan walks the rows in order, placing each at a running cursor and closing
 * the page when the next row would pass the printable bottom. Continuation pages start below a
 * different header height from the first page. After the rows, the summary goes below the last row
 * if it fits, or else onto an extra page with no table rows. Only positions are computed here;
 * nothing is drawn.
 */
package com.quatadex.agent.quote

object PdfPaginationPlanner {
    const val A4_WIDTH_PT = 595
    const val A4_HEIGHT_PT = 842
    const val MARGIN_LEFT_PT = 32f
    const val MARGIN_RIGHT_PT = 32f
    const val MARGIN_TOP_PT = 32f
    const val MARGIN_BOTTOM_PT = 34f
    /**
     * 595 - 32 - 32 gives 531 pt of usable width.
     */
    const val CONTENT_WIDTH_PT = A4_WIDTH_PT - MARGIN_LEFT_PT - MARGIN_RIGHT_PT
    /**
     * Rows shorter than this are stretched to it.
     */
    const val MIN_ROW_HEIGHT_PT = 22f
    const val SUMMARY_GAP_PT = 12f
    const val FOOTER_HEIGHT_PT = 24f

    fun plan(
        rows: List<PdfPlannedRow>,
        firstPageHeaderBeforeTablePt: Float,
        continuationHeaderBeforeTablePt: Float,
        tableHeaderHeightPt: Float,
        summaryBlockHeightPt: Float,
    ): PdfPaginationPlan {
        // 842 - 34 - 24 leaves y = 784 as the lowest point any row or summary may reach.
        val printableBottom = A4_HEIGHT_PT - MARGIN_BOTTOM_PT - FOOTER_HEIGHT_PT
        val pages = mutableListOf<PdfPlannedPage>()
        var pageNumber = 1
        // The first page's table starts below the top margin plus the first-page header.
        var startAfterHeaderY = MARGIN_TOP_PT + firstPageHeaderBeforeTablePt
        var tableHeaderY = startAfterHeaderY
        var cursorY = tableHeaderY + tableHeaderHeightPt
        var currentRows = mutableListOf<PdfPlacedRow>()
        var firstPageOnSheet = true
        rows.forEach { row ->
            val rowHeight = row.heightPt.coerceAtLeast(MIN_ROW_HEIGHT_PT)
            // Suppose the cursor is at 770 and a row is 22 pt high: 792 > 784, so the page closes.
            // Requiring at least one row already on the page keeps a row taller than the page from
            // producing empty pages; such a row is placed alone and overflows.
            if (currentRows.isNotEmpty() && cursorY + rowHeight > printableBottom) {
                pages += PdfPlannedPage(
                    pageNumber = pageNumber,
                    isFirstPage = firstPageOnSheet,
                    tableHeaderTopY = tableHeaderY,
                    headerBottomY = startAfterHeaderY,
                    rows = currentRows.toList(),
                    includeSummary = false,
                    summaryTopY = null,
                    repeatTableHeader = true,
                )
                pageNumber += 1
                firstPageOnSheet = false
                startAfterHeaderY = MARGIN_TOP_PT + continuationHeaderBeforeTablePt
                tableHeaderY = startAfterHeaderY
                cursorY = tableHeaderY + tableHeaderHeightPt
                currentRows = mutableListOf()
            }
            // Passing rowIndex through lets the renderer map each placement back to its source
            // row.
            currentRows += PdfPlacedRow(row.rowIndex, cursorY, rowHeight)
            cursorY += rowHeight
        }

        // The summary sits 12 pt below the last row's bottom.
        val summaryY = cursorY + SUMMARY_GAP_PT
        // With the cursor at 700 and a 60 pt summary, 712 + 60 = 772 ≤ 784, so the summary shares
        // the last page.
        if (summaryY + summaryBlockHeightPt <= printableBottom) {
            // The row list is empty only when the input has no rows; that lone first page still
            // repeats the table header.
            pages += PdfPlannedPage(
                pageNumber = pageNumber,
                isFirstPage = firstPageOnSheet,
                tableHeaderTopY = tableHeaderY,
                headerBottomY = startAfterHeaderY,
                rows = currentRows.toList(),
                includeSummary = true,
                summaryTopY = summaryY,
                repeatTableHeader = currentRows.isNotEmpty() || firstPageOnSheet,
            )
        } else {
            pages += PdfPlannedPage(
                pageNumber = pageNumber,
                isFirstPage = firstPageOnSheet,
                tableHeaderTopY = tableHeaderY,
                headerBottomY = startAfterHeaderY,
                rows = currentRows.toList(),
                includeSummary = false,
                summaryTopY = null,
                repeatTableHeader = currentRows.isNotEmpty() || firstPageOnSheet,
            )
            // The summary does not fit: it goes on an extra page without table rows.
            val summaryPageHeaderY = MARGIN_TOP_PT + continuationHeaderBeforeTablePt
            // The extra page gets the next number, no table header, and a summary starting right
            // under the continuation header.
            pages += PdfPlannedPage(
                pageNumber = pageNumber + 1,
                isFirstPage = false,
                tableHeaderTopY = summaryPageHeaderY,
                headerBottomY = summaryPageHeaderY,
                rows = emptyList(),
                includeSummary = true,
                summaryTopY = summaryPageHeaderY,
                repeatTableHeader = false,
            )
        }

        // The page size is always A4, whatever the rows.
        return PdfPaginationPlan(pageWidthPt = A4_WIDTH_PT, pageHeightPt = A4_HEIGHT_PT, pages = pages)
    }
}
