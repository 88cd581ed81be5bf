/*
 * Defines quote export: PDF or XLSX from a displayed quote, re-export of a stored quote, and a
 * share chooser for an export result.
 */
package com.quatadex.agent.quote

import android.content.Intent
import com.quatadex.agent.core.common.AppError
import com.quatadex.agent.tools.builtin.QuoteExportDisplay
import com.quatadex.agent.tools.builtin.QuoteResultDisplay

interface QuoteExportService {
    suspend fun exportPdf(quote: QuoteResultDisplay, clientName: String?, community: String?): QuoteExportResult

    suspend fun exportXlsx(quote: QuoteResultDisplay, clientName: String?, community: String?): QuoteExportResult

    suspend fun exportStoredQuote(
        quoteId: Long?,
        clientId: Long?,
        format: QuoteExportFormat
    ): QuoteExportResult

    /**
     * A card with a null quote id throws AppError.Content rather than exporting; otherwise the
     * stored quote is re-exported in the card's own format.
     */
    suspend fun reopenExport(card: QuoteExportDisplay, clientId: Long?): QuoteExportResult =
        exportStoredQuote(
            quoteId = card.quoteId ?: throw AppError.Content("请从原报价卡重新导出"),
            clientId = clientId,
            format = card.format
        )

    fun createShareChooserIntent(result: QuoteExportResult): Intent
}
