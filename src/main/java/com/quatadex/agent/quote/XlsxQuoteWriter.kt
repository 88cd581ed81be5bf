/*
 * Builds a one-sheet xlsx quotation from a QuoteResultDisplay and saves it to a target file.
 * writeToFile creates the workbook in a uniquely named temporary file beside the target, then
 * moves it into place inside BackupPublication.publish, and deletes any leftover temporary file
 * afterwards. writeSheetContent lays out the sheet from top to bottom: title, subtitle, header
 * row, one row per item, summary rows and an optional note. Numeric strings become number cells
 * through writeDecimalCell and writeSummaryRow, and any text that does not parse is written
 * unchanged.
 */
package com.quatadex.agent.quote

import com.quatadex.agent.core.common.DefaultDispatchersProvider
import com.quatadex.agent.core.common.DispatchersProvider
import com.quatadex.agent.core.storage.BackupPublication
import com.quatadex.agent.tools.builtin.QuoteResultDisplay
import java.io.File
import java.io.FileOutputStream
import java.math.BigDecimal
import kotlinx.coroutines.withContext
import org.dhatim.fastexcel.BorderStyle
import org.dhatim.fastexcel.Workbook
import org.dhatim.fastexcel.Worksheet

/** Writes the quotation details (one sheet, all display items plus the summary). */
class XlsxQuoteWriter(
    private val dispatchers: DispatchersProvider = DefaultDispatchersProvider(),
) {

    /**
     * Runs on the IO dispatcher and returns outputFile. Exceptions from writing or moving still
     * propagate once the finally block has run.
     */
    suspend fun writeToFile(
        quote: QuoteResultDisplay,
        clientName: String,
        community: String,
        exportDateText: String,
        outputFile: File,
    ): File = withContext(dispatchers.io) {
        // parentFile is null for a bare relative name, so nothing is created then. The mkdirs
        // result is not checked.
        outputFile.parentFile?.let { parent ->
            if (!parent.exists()) parent.mkdirs()
        }
        // The nanoTime suffix gives each call its own name in the same directory, so an earlier
        // failed run's file is not reused.
        val workingFile = File(
            outputFile.parentFile,
            "${outputFile.name}.${System.nanoTime()}.tmp",
        )
        if (workingFile.exists()) {
            workingFile.delete()
        }
        try {
            FileOutputStream(workingFile).use { output ->
                val workbook = Workbook(output, "DreamFlutter Mobile", "1.0")
                workbook.use { book ->
                    val ws = book.newWorksheet("报价明细")
                    configureColumns(ws)
                    writeSheetContent(ws, quote, clientName, community, exportDateText)
                    // finish runs inside both use blocks, so the stream is still open while the
                    // workbook contents are written.
                    book.finish()
                }
            }
            // Moves the finished temporary file into place
            BackupPublication.publish {
                // When renameTo returns false, the file is copied over the target instead,
                // replacing any existing file.
                if (!workingFile.renameTo(outputFile)) {
                    workingFile.copyTo(outputFile, overwrite = true)
                }
            }
        } finally {
            // After a successful rename the temporary file is already gone. After a copy or an
            // exception, it is removed here.
            if (workingFile.exists()) {
                workingFile.delete()
            }
        }
        outputFile
    }

    /**
     * The nine widths match the nine header columns, indexes 0 to 8.
     */
    private fun configureColumns(ws: Worksheet) {
        ws.width(0, 8.0)
        ws.width(1, 28.0)
        ws.width(2, 16.0)
        ws.width(3, 12.0)
        ws.width(4, 10.0)
        ws.width(5, 16.0)
        ws.width(6, 16.0)
        ws.width(7, 12.0)
        ws.width(8, 18.0)
    }

    /**
     * Rows are zero-based. Row 2 stays blank and data starts at row 4. With 3 items, rows 4 to 6
     * hold data and summaryStart is 3 + 3 + 2 = 8, which leaves row 7 blank.
     */
    private fun writeSheetContent(
        ws: Worksheet,
        quote: QuoteResultDisplay,
        clientName: String,
        community: String,
        exportDateText: String,
    ) {
        val displayClient = clientName.ifBlank { "试算客户" }

        // Title
        val title = if (quote.isTrial) "装修报价试算清单" else "装修工程报价单"
        ws.value(0, 0, title)
        ws.style(0, 0).bold().fontSize(14).set()

        // Subtitle line
        val subtitle = buildString {
            append("客户：$displayClient")
            if (community.isNotBlank()) append("  |  小区：$community")
            append("  |  日期：$exportDateText")
            append("  |  公式：${quote.formulaVersion}")
        }
        ws.value(1, 0, subtitle)
        ws.style(1, 0).fontSize(10).set()

        // Header row
        val headers = listOf(
            "序号", "项目名称", "区域", "数量", "单位",
            "人工单价(元)", "主材单价(元)", "损耗率", "行小计(元)",
        )
        val headerRow = 3
        headers.forEachIndexed { col, header ->
            ws.value(headerRow, col, header)
            // The text columns 0 to 4 are centred, and the money and rate columns 5 to 8 are
            // aligned right.
            val style = if (col in 0..4) "center" else "right"
            ws.style(headerRow, col)
                .bold()
                .fillColor("E3EBF6")
                .borderStyle(BorderStyle.THIN)
                .horizontalAlignment(style)
                .set()
        }

        // Data rows
        quote.items.forEachIndexed { index, item ->
            val row = headerRow + 1 + index
            // The row number is 1-based and stored as a number, not as text.
            ws.value(row, 0, (index + 1).toLong())
            ws.style(row, 0).horizontalAlignment("center").borderStyle(BorderStyle.THIN).set()
            ws.value(row, 1, item.name)
            ws.style(row, 1).wrapText(true).borderStyle(BorderStyle.THIN).set()
            ws.value(row, 2, item.area.ifBlank { "-" })
            ws.style(row, 2).borderStyle(BorderStyle.THIN).set()
            writeDecimalCell(ws, row, 3, item.quantity, "0.##")
            ws.value(row, 4, item.unit)
            ws.style(row, 4).horizontalAlignment("center").borderStyle(BorderStyle.THIN).set()
            writeDecimalCell(ws, row, 5, item.laborUnitPrice, "#,##0.00")
            writeDecimalCell(ws, row, 6, item.materialUnitPrice, "#,##0.00")
            writeDecimalCell(ws, row, 7, item.lossRate, "0.0%")
            writeDecimalCell(ws, row, 8, item.lineSubtotal, "#,##0.00")
        }

        val summaryStart = headerRow + quote.items.size + 2

        // Summary: direct total
        writeSummaryRow(ws, summaryStart, "直接费合计", quote.directTotal, false)

        // Management fee
        writeSummaryRow(ws, summaryStart + 1, "管理费 (${quote.managementFeeRate})", quote.managementFee, false)

        // Discount
        var currentRow = summaryStart + 2
        // A blank or non-numeric rate gives null, so the discount rows are skipped.
        val discountRate = quote.discountRate.trim().let {
            runCatching { BigDecimal(it) }.getOrNull()
        }
        // The discount rows appear only when the rate is below one. For example, "0.95" adds the
        // pre-discount total and the rate, while "1.00" adds neither.
        if (discountRate != null && discountRate < BigDecimal.ONE) {
            val preDiscountRow = currentRow
            writeSummaryRow(ws, preDiscountRow, "折前合计", quote.preDiscountTotal, false)
            ws.value(preDiscountRow + 1, 7, "整单折扣")
            ws.style(preDiscountRow + 1, 7).bold().horizontalAlignment("right").set()
            ws.value(preDiscountRow + 1, 8, discountRate)
            ws.style(preDiscountRow + 1, 8).format("0.00").horizontalAlignment("right").set()
            // Skips the two discount rows so the final total comes right after them.
            currentRow = preDiscountRow + 2
        }

        // Final total
        writeSummaryRow(ws, currentRow, "报价总计(元)", quote.finalTotal, true)

        // Note
        if (quote.note.isNotBlank()) {
            // Writes the note two rows under the final total, leaving one blank row between them.
            ws.value(currentRow + 2, 0, "备注：${quote.note}")
        }
    }

    /**
     * Writes the value as a number with the given format when it parses. For example, lossRate
     * "0.05" with "0.0%" shows 5.0%. Otherwise the original string is kept as unformatted text.
     */
    private fun writeDecimalCell(ws: Worksheet, row: Int, col: Int, value: String, format: String) {
        val num = value.trim().let {
            runCatching { BigDecimal(it) }.getOrNull()
        }
        if (num != null) {
            ws.value(row, col, num)
            ws.style(row, col).format(format).horizontalAlignment("right").borderStyle(BorderStyle.THIN).set()
        } else {
            ws.value(row, col, value)
            ws.style(row, col).horizontalAlignment("right").borderStyle(BorderStyle.THIN).set()
        }
    }

    /**
     * Labels go in column 7 and values in column 8, and both are always bold. The bold flag adds
     * only the fill colours. The "#,##0.00" format is applied even when the value stays text.
     */
    private fun writeSummaryRow(ws: Worksheet, row: Int, label: String, value: String, bold: Boolean) {
        val labelCol = 7
        val valueCol = 8
        ws.value(row, labelCol, label)
        val labelStyle = ws.style(row, labelCol).bold().horizontalAlignment("right")
        if (bold) labelStyle.fillColor("F5F7FA")
        labelStyle.set()
        val num = value.trim().let {
            runCatching { BigDecimal(it) }.getOrNull()
        }
        if (num != null) {
            ws.value(row, valueCol, num)
        } else {
            ws.value(row, valueCol, value)
        }
        val valueStyle = ws.style(row, valueCol).bold().format("#,##0.00").horizontalAlignment("right").borderStyle(BorderStyle.THIN)
        if (bold) valueStyle.fillColor("E3EBF6")
        valueStyle.set()
    }
}
