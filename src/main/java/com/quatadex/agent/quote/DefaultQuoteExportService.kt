/*
 * Writes a quote out as a PDF or XLSX file, can reuse an earlier export, and builds an Android
 * share chooser for the result. exportPdf and exportXlsx pass straight to exportInternal.
 * exportStoredQuote first loads a saved quote scoped to one client and decodes its JSON line items
 * into a display model. reopenExport returns a file from an earlier export when exactly one
 * matching file is found, and otherwise exports again. exportInternal does the file work on the IO
 * dispatcher, and callers pass its QuoteExportResult to createShareChooserIntent.
 */
package com.quatadex.agent.quote

import android.content.ClipData
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.core.content.FileProvider
import com.quatadex.agent.core.common.AppError
import com.quatadex.agent.core.common.Clock
import com.quatadex.agent.core.common.DefaultDispatchersProvider
import com.quatadex.agent.core.common.DispatchersProvider
import com.quatadex.agent.core.common.SystemWallClock
import com.quatadex.agent.core.storage.BackupPublication
import com.quatadex.agent.core.storage.DataPaths
import com.quatadex.agent.data.db.dao.ClientDao
import com.quatadex.agent.tools.builtin.QuoteExportDisplay
import com.quatadex.agent.tools.builtin.QuoteResultDisplay
import java.io.File
import java.util.UUID
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json

class DefaultQuoteExportService(
    private val context: Context,
    internal val dataPaths: DataPaths,
    private val quoteFacade: QuoteFacade,
    private val clientDao: ClientDao,
    internal val pdfRenderer: PdfQuoteRenderer,
    internal val xlsxWriter: XlsxQuoteWriter,
    internal val clock: Clock = SystemWallClock,
    private val dispatchers: DispatchersProvider = DefaultDispatchersProvider(),
    private val json: Json = Json {
        /**
         * ignoreUnknownKeys lets stored itemsJson that has extra fields still decode, and
         * isLenient also accepts relaxed JSON syntax such as unquoted strings.
         */
        ignoreUnknownKeys = true
        isLenient = true
    },
) : QuoteExportService {
    override suspend fun exportPdf(
        quote: QuoteResultDisplay,
        clientName: String?,
        community: String?,
    ): QuoteExportResult = exportInternal(quote, clientName, community, QuoteExportFormat.PDF)

    override suspend fun exportXlsx(
        quote: QuoteResultDisplay,
        clientName: String?,
        community: String?,
    ): QuoteExportResult = exportInternal(quote, clientName, community, QuoteExportFormat.XLSX)

    override suspend fun exportStoredQuote(
        quoteId: Long?,
        clientId: Long?,
        format: QuoteExportFormat,
    ): QuoteExportResult {
        // A client id is required, so a stored quote is only ever looked up within one client's
        // scope.
        val scopedClientId = clientId
            ?: throw AppError.Content("请切换到报价所属客户的窗口后导出")
        // With no quoteId, the first quote from listQuotesByClient is used, so which quote that is
        // depends on that method's ordering.
        val quote = if (quoteId == null) {
            quoteFacade.listQuotesByClient(scopedClientId).firstOrNull()
                ?: throw AppError.Content("当前客户尚未生成报价单，请先调用 quote_calculate 计算报价")
        } else {
            quoteFacade.getForClient(quoteId, scopedClientId)
                ?: throw AppError.Content("当前客户没有这张报价单")
        }
        // A decode failure becomes an AppError.Content that names the quote id and keeps the
        // original exception as its cause.
        val calculationResult = runCatching {
            json.decodeFromString<QuoteCalculationResult>(quote.itemsJson)
        }.getOrElse { error ->
            throw AppError.Content("报价单 #${quote.id} 明细数据损坏，无法解析导出", error)
        }
        // If the client row is missing, name and community go on as null, and exportInternal then
        // uses the trial-client label and an empty community.
        val client = clientDao.getById(quote.clientId)
        val display = QuoteResultDisplay.fromCalculation(
            result = calculationResult,
            quoteId = quote.id,
            clientId = quote.clientId,
            isTrial = false,
            sentToClient = quote.sentToClient,
            createdAt = quote.createdAt,
        )
        return exportInternal(
            quote = display,
            clientName = client?.name,
            community = client?.community,
            format = format,
        )
    }

    // Example: clientId 7, quoteId 42, exportId u gives exportsDir/quotes/7/42/u, and null ids
    // become "trial" and "draft". Each export id gets its own directory, so exporting the same
    // quote again never overwrites an earlier file.
    internal fun exportDirectory(clientId: Long?, quoteId: Long?, exportId: String): File =
        File(
            dataPaths.exportsDir,
            "quotes/${clientId ?: "trial"}/${quoteId ?: "draft"}/$exportId",
        )
    override suspend fun reopenExport(
        card: QuoteExportDisplay,
        clientId: Long?,
    ): QuoteExportResult {
        val allowedClientId = clientId ?: throw AppError.Content("请切换到报价所属客户的窗口")
        val quoteId = card.quoteId ?: throw AppError.Content("请从原报价卡重新导出")
        // The card's client must match the current client, and the quote must still belong to that
        // client.
        if (card.clientId != allowedClientId || quoteFacade.getForClient(quoteId, allowedClientId) == null) {
            throw AppError.Content("当前客户没有这张报价单")
        }
        // Cards with no exportId cannot point to a saved file, so the quote is exported again.
        val exportId = card.exportId
            ?: return exportStoredQuote(quoteId, allowedClientId, card.format)
        // Parsing the id and printing it again accepts only a canonical lowercase UUID string. An
        // uppercase UUID, or any text with path separators, fails the comparison before it is used
        // as a directory name.
        val canonicalExportId = runCatching { UUID.fromString(exportId).toString() }.getOrNull()
        if (canonicalExportId != exportId) {
            throw AppError.Content("报价导出编号无效")
        }
        val directory = exportDirectory(allowedClientId, quoteId, exportId)
        // Reuse the earlier export only when exactly one file of the requested format is present.
        val artifact = withContext(dispatchers.io) {
            // listFiles returns null for a missing directory, and zero or several matching files
            // also give null. Each of these cases falls through to a fresh export with a new id.
            directory.listFiles()
                ?.singleOrNull { it.isFile && it.extension == card.format.extension }
        } ?: return exportStoredQuote(quoteId, allowedClientId, card.format)
        // No new archive copy is made when a file is reused, and the page count comes from the
        // card.
        return QuoteExportResult(
            format = card.format,
            quoteId = quoteId,
            clientId = allowedClientId,
            file = artifact,
            archiveCopyFile = null,
            fileName = artifact.name,
            mimeType = card.format.mimeType,
            pageCount = card.pageCount,
            exportId = exportId,
        )
    }

    // FileProvider.getUriForFile throws IllegalArgumentException if the file is outside the paths
    // configured for this authority.
    override fun createShareChooserIntent(result: QuoteExportResult): Intent {
        val authority = "${context.packageName}.fileprovider"
        val uri: Uri = FileProvider.getUriForFile(context, authority, result.file)
        val shareIntent = Intent(Intent.ACTION_SEND).apply {
            type = result.mimeType
            putExtra(Intent.EXTRA_STREAM, uri)
            putExtra(Intent.EXTRA_SUBJECT, result.fileName)
            putExtra(Intent.EXTRA_TITLE, result.fileName)
            // Putting the URI in ClipData lets the read-permission flag apply to it when the
            // intent passes through the chooser.
            clipData = ClipData.newUri(context.contentResolver, result.fileName, uri)
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        return Intent.createChooser(shareIntent, "分享${result.format.label}").apply {
            // FLAG_ACTIVITY_NEW_TASK lets the chooser start from a context that is not an
            // activity.
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
    }

    private suspend fun exportInternal(
        quote: QuoteResultDisplay,
        clientName: String?,
        community: String?,
        format: QuoteExportFormat,
    ): QuoteExportResult = withContext(dispatchers.io) {
        BackupPublication.commit {
            dataPaths.ensureDirectories()
            // One timestamp feeds the file name, the date text and the PDF metadata, so all three
            // agree.
            val exportedAtMillis = clock.nowMillis()
            val formattedExportedAt = QuoteExportNaming.formatExportDate(exportedAtMillis)
            // A null or blank name shows as the trial-client label in the document, but
            // buildExportFileName still receives the raw clientName.
            val displayClientName = clientName?.trim()?.takeIf(String::isNotEmpty) ?: "试算客户"
            val fileName = QuoteExportNaming.buildExportFileName(
                clientName = clientName,
                epochMillis = exportedAtMillis,
                extension = format.extension,
            )
            val exportId = UUID.randomUUID().toString()
            val exportDirectory = exportDirectory(quote.clientId, quote.quoteId, exportId)
            val targetFile = File(exportDirectory, fileName)

            // Only the PDF renderer reports a page count, and XLSX exports carry null.
            val pageCount = when (format) {
                QuoteExportFormat.PDF -> pdfRenderer.renderToFile(
                    quote = quote,
                    metadata = QuotePdfMetadata(
                        clientName = displayClientName,
                        community = community.orEmpty(),
                        exportDateText = formattedExportedAt,
                        generatedAtMillis = exportedAtMillis,
                    ),
                    outputFile = targetFile,
                )
                QuoteExportFormat.XLSX -> {
                    xlsxWriter.writeToFile(
                        quote = quote,
                        clientName = displayClientName,
                        community = community.orEmpty(),
                        exportDateText = formattedExportedAt,
                        outputFile = targetFile,
                    )
                    null
                }
            }
            // An archive copy is made only for quotes tied to a client, at
            // workspaceDir/01_客户档案/<clientId>/报价记录/<exportId>/<fileName>.
            val auditFile = quote.clientId?.let { clientId ->
                val auditDirectory = File(
                    File(
                        File(File(dataPaths.workspaceDir, CLIENT_ARCHIVE_DIR), clientId.toString()),
                        QUOTE_RECORDS_SUBDIR,
                    ),
                    exportId,
                )
                val auditTarget = File(auditDirectory, fileName)
                auditTarget.parentFile?.mkdirs()
                // The nanoTime suffix gives the temporary copy a name unlikely to clash, and the
                // copy is then moved onto the final name.
                val auditTemp = File(
                    auditTarget.parentFile,
                    "${auditTarget.name}.${System.nanoTime()}.tmp",
                )
                if (auditTemp.exists()) auditTemp.delete()
                try {
                    targetFile.copyTo(auditTemp, overwrite = true)
                    // Move the fully written copy into place.
                    BackupPublication.publish {
                        // If the rename fails, the file is copied over the target instead.
                        if (!auditTemp.renameTo(auditTarget)) {
                            auditTemp.copyTo(auditTarget, overwrite = true)
                        }
                    }
                } finally {
                    // This runs on success and on failure, so a leftover temporary file is always
                    // removed.
                    if (auditTemp.exists()) auditTemp.delete()
                }
                auditTarget
            }
            // file is the copy in the exports directory, and archiveCopyFile is the separate
            // client archive copy, or null for trial quotes.
            QuoteExportResult(
                format = format,
                quoteId = quote.quoteId,
                clientId = quote.clientId,
                file = targetFile,
                archiveCopyFile = auditFile,
                fileName = fileName,
                mimeType = format.mimeType,
                pageCount = pageCount,
                exportId = exportId,
            )
        }
    }

    companion object {
        private const val CLIENT_ARCHIVE_DIR = "01_客户档案"
        private const val QUOTE_RECORDS_SUBDIR = "报价记录"
    }
}
