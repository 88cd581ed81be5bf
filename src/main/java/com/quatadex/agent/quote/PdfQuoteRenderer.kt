/*
 * Renders a quote result into a multi-page PDF file with a title header, a table of line items, a
 * totals block and a footer on every page. renderToFile does the work in three steps. First it
 * builds one StaticLayout per table cell and works out each row's height from those layouts. Then
 * it passes the row heights, header heights and summary height to PdfPaginationPlanner, which
 * returns page positions. Last, it draws each planned page with the same layouts and paints and
 * writes the document through QuoteExportNaming. The drawing helpers take their vertical positions
 * from the plan and their horizontal positions from the columns list and the fixed content edges.
 */
package com.quatadex.agent.quote

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Typeface
import android.graphics.pdf.PdfDocument
import android.text.Layout
import android.text.StaticLayout
import android.text.TextPaint
import com.quatadex.agent.core.common.DefaultDispatchersProvider
import com.quatadex.agent.core.common.DispatchersProvider
import com.quatadex.agent.tools.builtin.QuoteResultDisplay
import java.io.File
import java.io.FileOutputStream
import java.math.BigDecimal
import kotlin.math.ceil
import kotlinx.coroutines.withContext

/**
 * Holds no state between calls apart from the fixed column list, so a new set of paints and
 * layouts is built for each render.
 */
class PdfQuoteRenderer(
    private val dispatchers: DispatchersProvider = DefaultDispatchersProvider()
) {
    /**
     * ALIGN_OPPOSITE is used for the number and money columns, which right-aligns their text in
     * left-to-right layouts.
     */
    private data class ColumnSpec(
        val title: String,
        val widthPt: Float,
        val alignment: Layout.Alignment
    )

    /**
     * Built once per render and passed down to every draw helper. The three TextPaint fields are
     * the ones given to StaticLayout; the plain Paint fields go to drawText or to shape drawing.
     */
    private class PdfPaints(
        val title: Paint,
        val subtitle: Paint,
        val metaText: Paint,
        val tableHeaderText: TextPaint,
        val cellText: TextPaint,
        val totalBold: Paint,
        val totalAccent: Paint,
        val noteText: TextPaint,
        val footerText: Paint,
        val border: Paint,
        val tableHeaderFill: Paint,
        val headerCardFill: Paint,
        val zebraFill: Paint
    )

    /**
     * Position in this list is the cell index: buildRowLayouts relies on it, and so do drawRow and
     * drawTableHeader. The widths add up to 531pt. Each cell's text area is its width minus 4pt
     * padding on each side, e.g. 143 → 135.
     */
    private val columns = listOf(
        ColumnSpec("序号", 28f, Layout.Alignment.ALIGN_CENTER),
        ColumnSpec("项目名称", 143f, Layout.Alignment.ALIGN_NORMAL),
        ColumnSpec("区域", 58f, Layout.Alignment.ALIGN_NORMAL),
        ColumnSpec("数量/单位", 56f, Layout.Alignment.ALIGN_OPPOSITE),
        ColumnSpec("人工单价", 60f, Layout.Alignment.ALIGN_OPPOSITE),
        ColumnSpec("主材单价", 60f, Layout.Alignment.ALIGN_OPPOSITE),
        ColumnSpec("损耗", 46f, Layout.Alignment.ALIGN_OPPOSITE),
        ColumnSpec("行小计", 80f, Layout.Alignment.ALIGN_OPPOSITE)
    )

    /**
     * Runs entirely on dispatchers.io and returns the number of pages written. An empty item list
     * still goes to the planner with no rows.
     */
    suspend fun renderToFile(
        quote: QuoteResultDisplay,
        metadata: QuotePdfMetadata,
        outputFile: File
    ): Int = withContext(dispatchers.io) {
        /**
         * The paints used here to measure text are the same ones used later to draw it.
         */
        val paints = createPaints()
        /**
         * Row numbers shown in the first column start at 1, while the list index starts at 0.
         */
        val cellLayoutsByRow = quote.items.mapIndexed { index, item ->
            buildRowLayouts(
                indexNumber = index + 1,
                line = item,
                paint = paints.cellText
            )
        }
        /**
         * Row height is the tallest cell layout plus 5pt above and below. For example, a 22pt name
         * cell gives 32pt. That value is then raised to the planner's minimum row height if it is
         * smaller.
         */
        val plannedRows = cellLayoutsByRow.mapIndexed { index, cellLayouts ->
            val baseHeight = (cellLayouts.maxOfOrNull { it.height.toFloat() } ?: 14f) +
                (PdfQuoteRenderer.ROW_VERTICAL_PADDING_PT * 2f)
            PdfPlannedRow(
                index,
                baseHeight.coerceAtLeast(PdfPaginationPlanner.MIN_ROW_HEIGHT_PT)
            )
        }
        /**
         * Built once, so the summary line count used for the height below matches the lines drawn
         * later.
         */
        val summaryLines = buildSummaryLines(quote)
        /**
         * A blank note adds nothing; otherwise the note's wrapped height is reserved inside the
         * summary box.
         */
        val noteExtra = noteExtraHeight(quote.note, paints.noteText, PdfPaginationPlanner.CONTENT_WIDTH_PT)
        val summaryHeight = (PdfQuoteRenderer.SUMMARY_LINE_HEIGHT_PT * summaryLines.size) +
            (2f * PdfQuoteRenderer.SUMMARY_BOX_PADDING_PT) +
            noteExtra

        /**
         * Every vertical position used while drawing comes from this plan, including each row's
         * topY, the table header top and the summary top.
         */
        val plan = PdfPaginationPlanner.plan(
            plannedRows,
            PdfQuoteRenderer.FIRST_PAGE_HEADER_HEIGHT_PT,
            PdfQuoteRenderer.CONTINUATION_HEADER_HEIGHT_PT,
            PdfQuoteRenderer.TABLE_HEADER_HEIGHT_PT,
            summaryHeight
        )

        /**
         * The document is closed in the finally block even if drawing or writing throws.
         */
        val pdf = PdfDocument()
        try {
            // Pages are started and finished one at a time; the PdfPage API needs each page
            // finished before the next one starts and before writeTo runs.
            plan.pages.forEach { page ->
                val pageInfo = PdfDocument.PageInfo.Builder(
                    plan.pageWidthPt,
                    plan.pageHeightPt,
                    page.pageNumber
                ).create()
                // PageInfo gets the plan's page size and the planned page number.
                val pdfPage = pdf.startPage(pageInfo)
                try {
                    drawPage(
                        canvas = pdfPage.canvas,
                        quote = quote,
                        metadata = metadata,
                        plannedPage = page,
                        totalPages = plan.pages.size,
                        cellLayoutsByRow = cellLayoutsByRow,
                        summaryLines = summaryLines,
                        paints = paints
                    )
                } finally {
                    // Runs even when drawing throws, so the page is never left open.
                    pdf.finishPage(pdfPage)
                }
            }

            // The PDF bytes go into the temporary file that writeAtomically supplies to this
            // lambda, not straight into outputFile.
            QuoteExportNaming.writeAtomically(outputFile) { tmpFile ->
                FileOutputStream(tmpFile).use { output ->
                    pdf.writeTo(output)
                }
            }
        } finally {
            // Frees the document after the bytes are written or after a failure.
            pdf.close()
        }
        plan.pages.size
    }

    /**
     * Draws the parts in a fixed order: header, optional table header, rows, optional summary,
     * then the footer.
     */
    private fun drawPage(
        canvas: Canvas,
        quote: QuoteResultDisplay,
        metadata: QuotePdfMetadata,
        plannedPage: PdfPlannedPage,
        totalPages: Int,
        cellLayoutsByRow: List<List<StaticLayout>>,
        summaryLines: List<Pair<String, String>>,
        paints: PdfPaints
    ) {
        val contentLeft = PdfPaginationPlanner.MARGIN_LEFT_PT
        val contentRight = 563f

        // Only the first page shows the full title and metadata card; later pages get the short
        // header with page numbers.
        if (plannedPage.isFirstPage) {
            drawFirstPageHeader(
                canvas = canvas,
                quote = quote,
                metadata = metadata,
                left = contentLeft,
                right = contentRight,
                paints = paints
            )
        } else {
            drawContinuationHeader(
                canvas = canvas,
                quote = quote,
                metadata = metadata,
                pageNumber = plannedPage.pageNumber,
                totalPages = totalPages,
                left = contentLeft,
                right = contentRight,
                paints = paints
            )
        }

        // The planner decides on which pages the column titles repeat and where they sit.
        if (plannedPage.repeatTableHeader) {
            drawTableHeader(canvas, contentLeft, plannedPage.tableHeaderTopY, paints)
        }

        // displayIndex counts rows on this page only, so shading restarts on each page: the
        // second, fourth, … rows of every page are shaded.
        plannedPage.rows.forEachIndexed { displayIndex, row ->
            val cellLayouts = cellLayoutsByRow[row.rowIndex]
            // cellLayoutsByRow is indexed by the row's rowIndex, so each planned row must point
            // back to its position in quote.items.
            drawRow(
                canvas = canvas,
                left = contentLeft,
                top = row.topY,
                height = row.heightPt,
                zebra = displayIndex % 2 == 1,
                layouts = cellLayouts,
                paints = paints
            )
        }

        // Kept in a local val so the null check smart-casts it for the call below.
        val summaryTopY = plannedPage.summaryTopY
        if (plannedPage.includeSummary && summaryTopY != null) {
            drawSummaryBlock(
                canvas = canvas,
                quote = quote,
                summaryLines = summaryLines,
                left = contentLeft,
                right = contentRight,
                top = summaryTopY,
                paints = paints
            )
        }

        // Drawn on every page, including pages that hold only the summary.
        drawFooter(
            canvas = canvas,
            metadata = metadata,
            quote = quote,
            pageNumber = plannedPage.pageNumber,
            totalPages = totalPages,
            left = contentLeft,
            right = contentRight,
            paints = paints
        )
    }

    /**
     * Every coordinate here is fixed, so these positions have to stay within the first-page header
     * height given to the planner.
     */
    private fun drawFirstPageHeader(
        canvas: Canvas,
        quote: QuoteResultDisplay,
        metadata: QuotePdfMetadata,
        left: Float,
        right: Float,
        paints: PdfPaints
    ) {
        val baseline = 50f
        // A trial quote gets a different title from a saved quote.
        val title = if (quote.isTrial) "装修报价试算清单" else "装修工程报价单"
        canvas.drawText(title, left, baseline, paints.title)
        val quoteId = quote.quoteId
        // Without a quote id, a draft label is shown in place of the number. Either text is
        // right-aligned by subtracting its measured width from the right edge.
        val rightText = if (quoteId != null) "编号 #$quoteId" else "草稿试算"
        val rightTextWidth = paints.subtitle.measureText(rightText)
        canvas.drawText(rightText, right - rightTextWidth, baseline - 2f, paints.subtitle)

        val metaTop = 60f
        val cardBottom = 108f
        // The card is filled first and stroked second, so the border stays visible on top of the
        // fill.
        canvas.drawRoundRect(RectF(left, metaTop, right, cardBottom), 4f, 4f, paints.headerCardFill)
        canvas.drawRoundRect(RectF(left, metaTop, right, cardBottom), 4f, 4f, paints.border)

        // A blank client name falls back to a fixed placeholder; the community part is left out
        // entirely when blank.
        val customerName = metadata.clientName.ifBlank { "试算客户" }
        val customerLine = buildString {
            append("客户：")
            append(customerName)
            if (metadata.community.isNotBlank()) {
                append("    小区：")
                append(metadata.community)
            }
        }
        canvas.drawText(customerLine, left + 10f, metaTop + 18f, paints.metaText)
        // isTrial is checked before sentToClient, so a trial quote always shows the trial status
        // whatever its sent flag is.
        val statusText = when {
            quote.isTrial -> "状态：全局试算"
            quote.sentToClient -> "状态：已标记发送"
            else -> "状态：草稿"
        }
        canvas.drawText(
            "日期：${metadata.exportDateText}    项目数：${quote.items.size} 项    公式：${quote.formulaVersion}    $statusText",
            left + 10f,
            metaTop + 36f,
            paints.metaText
        )
    }

    /**
     * Shows the client name on the left and, on the right, an optional quote id followed by "page
     * n/total".
     */
    private fun drawContinuationHeader(
        canvas: Canvas,
        quote: QuoteResultDisplay,
        metadata: QuotePdfMetadata,
        pageNumber: Int,
        totalPages: Int,
        left: Float,
        right: Float,
        paints: PdfPaints
    ) {
        val baseline = 46f
        val customerName = metadata.clientName.ifBlank { "试算客户" }
        canvas.drawText("${customerName} · 报价明细续页", left, baseline, paints.subtitle)

        // The "#id · " prefix appears only when quoteId is non-null, e.g. "#42 · 第 2/3 页" or just
        // "第 2/3 页".
        val rightText = buildString {
            if (quote.quoteId != null) {
                append("#")
                append(quote.quoteId)
                append(" · ")
            }
            append("第 ")
            append(pageNumber)
            append("/")
            append(totalPages)
            append(" 页")
        }
        val rightTextWidth = paints.subtitle.measureText(rightText)
        canvas.drawText(rightText, right - rightTextWidth, baseline, paints.subtitle)
    }

    /**
     * Draws one filled and bordered bar of height TABLE_HEADER_HEIGHT_PT with a title per column.
     */
    private fun drawTableHeader(canvas: Canvas, left: Float, top: Float, paints: PdfPaints) {
        // Sum of all column widths
        val tableWidth = PdfPaginationPlanner.CONTENT_WIDTH_PT
        val right = left + tableWidth
        val bottom = top + PdfQuoteRenderer.TABLE_HEADER_HEIGHT_PT

        canvas.drawRect(left, top, right, bottom, paints.tableHeaderFill)
        canvas.drawRect(left, top, right, bottom, paints.border)

        // No divider is drawn at the first column, because the outer rectangle already supplies
        // that edge.
        var currentX = left
        columns.forEach { column ->
            if (currentX > left) {
                canvas.drawLine(currentX, top, currentX, bottom, paints.border)
            }
            // Text width is truncated to an int and never goes below 10px, even for very narrow
            // columns.
            val textWidth = (column.widthPt - (PdfQuoteRenderer.CELL_H_PADDING_PT * 2f))
                .toInt()
                .coerceAtLeast(10)
            val textLayout = buildStaticLayout(
                text = column.title,
                paint = paints.tableHeaderText,
                widthPx = textWidth,
                alignment = column.alignment
            )
            // Centers the title vertically: a 12pt-high layout in the 24pt bar starts 6pt below
            // the top.
            val textY = top + ((PdfQuoteRenderer.TABLE_HEADER_HEIGHT_PT - textLayout.height) / 2f)
            // save and restore keep each cell's translate from carrying over into the next column.
            canvas.save()
            canvas.translate(currentX + PdfQuoteRenderer.CELL_H_PADDING_PT, textY)
            textLayout.draw(canvas)
            canvas.restore()
            currentX += column.widthPt
        }
    }

    /**
     * Draws a row's cell layouts at the height the planner gave. The layouts must be in column
     * order and exactly as many as there are columns.
     */
    private fun drawRow(
        canvas: Canvas,
        left: Float,
        top: Float,
        height: Float,
        zebra: Boolean,
        layouts: List<StaticLayout>,
        paints: PdfPaints
    ) {
        // Sum of all column widths
        val tableWidth = PdfPaginationPlanner.CONTENT_WIDTH_PT
        val right = left + tableWidth
        val bottom = top + height

        // The shading goes in before the border and the text so that it never covers them.
        if (zebra) {
            canvas.drawRect(left, top, right, bottom, paints.zebraFill)
        }
        canvas.drawRect(left, top, right, bottom, paints.border)

        // currentX advances by each column's width, so the dividers fall at the running sums of
        // the widths.
        var currentX = left
        columns.forEachIndexed { index, column ->
            if (currentX > left) {
                canvas.drawLine(currentX, top, currentX, bottom, paints.border)
            }
            // Text is offset by the horizontal padding and by the same vertical padding that was
            // added to the row height.
            val layout = layouts[index]
            canvas.save()
            canvas.translate(
                currentX + PdfQuoteRenderer.CELL_H_PADDING_PT,
                top + PdfQuoteRenderer.ROW_VERTICAL_PADDING_PT
            )
            layout.draw(canvas)
            canvas.restore()
            currentX += column.widthPt
        }
    }

    /**
     * Lists each summary line as a label on the left and a right-aligned value, then the wrapped
     * note if there is one.
     */
    private fun drawSummaryBlock(
        canvas: Canvas,
        quote: QuoteResultDisplay,
        summaryLines: List<Pair<String, String>>,
        left: Float,
        right: Float,
        top: Float,
        paints: PdfPaints
    ) {
        // Recomputes the box height with the same formula renderToFile used for planning, this
        // time measured against right minus left.
        val noteExtra = noteExtraHeight(quote.note, paints.noteText, right - left)
        val height = (PdfQuoteRenderer.SUMMARY_LINE_HEIGHT_PT * summaryLines.size) +
            (PdfQuoteRenderer.SUMMARY_BOX_PADDING_PT * 2f) +
            noteExtra
        val bottom = top + height

        canvas.drawRoundRect(RectF(left, top, right, bottom), 4f, 4f, paints.headerCardFill)
        canvas.drawRoundRect(RectF(left, top, right, bottom), 4f, 4f, paints.border)

        // The first baseline sits 12pt below the inner padding, and each line after it is
        // SUMMARY_LINE_HEIGHT_PT lower.
        var lineY = top + PdfQuoteRenderer.SUMMARY_BOX_PADDING_PT + 12f
        summaryLines.forEachIndexed { index, (label, value) ->
            val isTotal = index == summaryLines.lastIndex
            val labelPaint = if (isTotal) paints.totalBold else paints.metaText
            val valuePaint = if (isTotal) paints.totalAccent else paints.totalBold
            canvas.drawText(label, left + 12f, lineY, labelPaint)
            val valueWidth = valuePaint.measureText(value)
            canvas.drawText(value, right - 12f - valueWidth, lineY, valuePaint)
            lineY += PdfQuoteRenderer.SUMMARY_LINE_HEIGHT_PT
        }

        // The note wraps to the box width minus 12pt on each side, with 100px as the narrowest
        // allowed width.
        if (quote.note.isNotBlank()) {
            val noteLayout = buildStaticLayout(
                text = "备注：${quote.note}",
                paint = paints.noteText,
                widthPx = (right - left - 24f).toInt().coerceAtLeast(100),
                alignment = Layout.Alignment.ALIGN_NORMAL
            )
            canvas.save()
            // The note begins just below the last summary line, inside the noteExtra space
            // reserved for it.
            canvas.translate(left + 12f, lineY - 4f)
            noteLayout.draw(canvas)
            canvas.restore()
        }
    }

    /**
     * Returns the vertical space a non-blank note needs in the summary box.
     */
    private fun noteExtraHeight(note: String, paint: TextPaint, contentWidth: Float): Float {
        // A blank note reserves nothing, and drawSummaryBlock skips it the same way.
        if (note.isBlank()) return 0f
        val noteLayout = buildStaticLayout(
            text = "备注：$note",
            paint = paint,
            widthPx = (contentWidth - 24f).toInt().coerceAtLeast(100),
            alignment = Layout.Alignment.ALIGN_NORMAL
        )
        // Lines beyond the first add their own height on top of the fixed allowance.
        return PdfQuoteRenderer.NOTE_EXTRA_HEIGHT_PT + noteLayout.height - noteLayout.getLineBottom(0)
    }

    /**
     * Draws a single baseline with the date and formula version on the left and "page n of total"
     * right-aligned.
     */
    private fun drawFooter(
        canvas: Canvas,
        quote: QuoteResultDisplay,
        metadata: QuotePdfMetadata,
        pageNumber: Int,
        totalPages: Int,
        left: Float,
        right: Float,
        paints: PdfPaints
    ) {
        // A fixed baseline, so the footer sits at the same spot on every page whatever the content
        // above it.
        val baseline = 820f
        canvas.drawText(
            "生成日期：${metadata.exportDateText} · 公式版本 ${quote.formulaVersion} · 请核对现场实际工程量",
            left,
            baseline,
            paints.footerText
        )
        val rightText = "第 $pageNumber 页 / 共 $totalPages 页"
        val width = paints.footerText.measureText(rightText)
        canvas.drawText(rightText, right - width, baseline, paints.footerText)
    }

    /**
     * Formats one quote line into eight cell texts and lays each one out at its column's inner
     * width.
     */
    private fun buildRowLayouts(
        indexNumber: Int,
        line: QuoteLineResult,
        paint: TextPaint
    ): List<StaticLayout> {
        // Order must match columns. A blank area shows "-". The quantity and unit are joined with
        // a space, and money fields get a "¥" prefix with their text left as is.
        val cellValues = listOf(
            indexNumber.toString(),
            line.name,
            line.area.ifBlank { "-" },
            "${line.quantity} ${line.unit}",
            "¥${line.laborUnitPrice}",
            "¥${line.materialUnitPrice}",
            formatPercent(line.lossRate),
            "¥${line.lineSubtotal}"
        )
        // Width is rounded up with ceil here, e.g. 58 − 8 = 50, and never goes below 10px.
        return columns.mapIndexed { index, column ->
            val maxWidth = ceil(column.widthPt - (PdfQuoteRenderer.CELL_H_PADDING_PT * 2f))
                .toInt()
                .coerceAtLeast(10)
            buildStaticLayout(
                text = cellValues[index],
                paint = paint,
                widthPx = maxWidth,
                alignment = column.alignment
            )
        }
    }

    /**
     * Every table and note layout goes through here, so the line-spacing multiplier of 1.08 and
     * the lack of extra font padding decide the measured row and note heights.
     */
    private fun buildStaticLayout(
        text: String,
        paint: TextPaint,
        widthPx: Int,
        alignment: Layout.Alignment
    ): StaticLayout {
        return StaticLayout.Builder.obtain(text, 0, text.length, paint, widthPx)
            .setAlignment(alignment)
            .setIncludePad(false)
            .setLineSpacing(0f, 1.08f)
            .build()
    }

    /**
     * Always yields the direct total and the management fee first and the final total last.
     * Discount and tax lines are added in between, giving 3 to 6 entries.
     */
    private fun buildSummaryLines(quote: QuoteResultDisplay): List<Pair<String, String>> {
        val summary = mutableListOf<Pair<String, String>>()
        summary += "直接费合计（共 ${quote.items.size} 项明细）" to "¥${quote.directTotal}"
        summary += "管理费（${formatPercent(quote.managementFeeRate)}）" to "¥${quote.managementFee}"
        // A discount rate that does not parse is treated as no discount, so no discount lines are
        // added.
        val discountRate = runCatching { BigDecimal(quote.discountRate.trim()) }.getOrNull()
        // Only rates below 1 add lines. For example, "0.9" adds the pre-discount total and the
        // discounted total, while "1" or "1.0" adds neither.
        if (discountRate != null && discountRate.compareTo(BigDecimal.ONE) < 0) {
            summary += "折前合计" to "¥${quote.preDiscountTotal}"
            summary += "整单折扣（${quote.discountRate}）" to "折后 ¥${quote.finalTotal}"
        }
        // Tax is shown only when its amount parses and is above zero; "0.00", a blank value or
        // text that doesn't parse all leave the tax line out.
        val taxAmount = runCatching { BigDecimal(quote.taxAmount.trim()) }.getOrNull()
        if (taxAmount != null && taxAmount.compareTo(BigDecimal.ZERO) > 0) {
            summary += "税费（${formatPercent(quote.taxRate)}）" to "¥${quote.taxAmount}"
        }
        // The final total is added last, and drawSummaryBlock depends on that to style it.
        summary += "最终报价总计" to "¥${quote.finalTotal}"
        return summary
    }

    /**
     * Turns a fractional rate string into a percent label, e.g. "0.05" → "5%" and "0.125" →
     * "12.5%".
     */
    private fun formatPercent(rawRate: String): String {
        // A value that does not parse is returned unchanged, with no "%" added.
        val decimal = runCatching { BigDecimal(rawRate.trim()) }.getOrNull()
            ?: return rawRate
        // stripTrailingZeros drops the scale left by multiplying, so 5.00 becomes 5.
        val normalized = decimal.multiply(BigDecimal("100")).stripTrailingZeros()
        // Zero gets its own branch so any zero value prints as "0%".
        val plain = if (normalized.compareTo(BigDecimal.ZERO) == 0) "0" else normalized.toPlainString()
        return "$plain%"
    }

    /**
     * Text sizes are in PDF points, and the same TextPaints measure text in renderToFile and draw
     * it later.
     */
    private fun createPaints(): PdfPaints {
        val normalTypeface = Typeface.create("sans-serif", Typeface.NORMAL)
        val boldTypeface = Typeface.create("sans-serif", Typeface.BOLD)

        return PdfPaints(
            title = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                color = Color.parseColor("#1A1C1E")
                textSize = 18f
                typeface = boldTypeface
            },
            subtitle = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                color = Color.parseColor("#44474E")
                textSize = 10f
                typeface = normalTypeface
            },
            metaText = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                color = Color.parseColor("#1A1C1E")
                textSize = 10f
                typeface = normalTypeface
            },
            tableHeaderText = TextPaint(Paint.ANTI_ALIAS_FLAG).apply {
                color = Color.parseColor("#1A1C1E")
                textSize = 8.5f
                typeface = boldTypeface
            },
            cellText = TextPaint(Paint.ANTI_ALIAS_FLAG).apply {
                color = Color.parseColor("#1A1C1E")
                textSize = 8.5f
                typeface = normalTypeface
            },
            totalBold = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                color = Color.parseColor("#1A1C1E")
                textSize = 11.5f
                typeface = boldTypeface
            },
            totalAccent = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                color = Color.parseColor("#0B57D0")
                textSize = 13f
                typeface = boldTypeface
            },
            noteText = TextPaint(Paint.ANTI_ALIAS_FLAG).apply {
                color = Color.parseColor("#44474E")
                textSize = 8.5f
                typeface = normalTypeface
            },
            footerText = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                color = Color.parseColor("#6E7178")
                textSize = 8f
                typeface = normalTypeface
            },
            border = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                color = Color.parseColor("#C4C7CE")
                style = Paint.Style.STROKE
                strokeWidth = 0.7f
            },
            tableHeaderFill = Paint().apply {
                // The three fill paints are created without the anti-alias flag and draw filled
                // rectangles only.
                color = Color.parseColor("#E3EBF6")
                style = Paint.Style.FILL
            },
            headerCardFill = Paint().apply {
                color = Color.parseColor("#F5F7FA")
                style = Paint.Style.FILL
            },
            zebraFill = Paint().apply {
                color = Color.parseColor("#FAFBFC")
                style = Paint.Style.FILL
            }
        )
    }

    /**
     * The header heights and the summary constants go into the pagination plan, and the draw
     * helpers reuse the same values, so changing one changes both the layout and the drawing.
     */
    companion object {
        /**
         * The space the planner keeps above the table on the first page for the title and the
         * metadata card.
         */
        const val FIRST_PAGE_HEADER_HEIGHT_PT = 84f
        const val CONTINUATION_HEADER_HEIGHT_PT = 22f
        const val TABLE_HEADER_HEIGHT_PT = 24f
        const val ROW_VERTICAL_PADDING_PT = 5f
        const val CELL_H_PADDING_PT = 4f
        const val SUMMARY_LINE_HEIGHT_PT = 18f
        const val SUMMARY_BOX_PADDING_PT = 10f
        const val NOTE_EXTRA_HEIGHT_PT = 24f
    }
}
