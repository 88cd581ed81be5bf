/*
 * Runs the quote tools through the real Koin graph with quoteModule. A quote is calculated for a
 * saved client and exported as PDF and XLSX, which land both under the exports folder and in the
 * client's workspace folder; marking it sent then records the total as a client fact. A second
 * test shows that invalid items are refused, and that a global thread gets an unsaved trial quote
 * it cannot export. Koin is started in setUp and stopped in tearDown, so components are resolved
 * through the koin getter during each test.
 */
package com.quatadex.agent.quote

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import com.quatadex.agent.app.di.coreModule
import com.quatadex.agent.app.di.dataModule
import com.quatadex.agent.app.di.quoteModule
import com.quatadex.agent.app.di.toolsModule
import com.quatadex.agent.core.storage.DataPaths
import com.quatadex.agent.data.db.dao.ClientDao
import com.quatadex.agent.data.db.dao.ClientFactDao
import com.quatadex.agent.data.db.entity.ClientEntity
import com.quatadex.agent.doc.XlsxReader
import com.quatadex.agent.tools.ToolContext
import com.quatadex.agent.tools.builtin.QuoteCalculateTool
import com.quatadex.agent.tools.builtin.QuoteExportDisplay
import com.quatadex.agent.tools.builtin.QuoteExportPdfTool
import com.quatadex.agent.tools.builtin.QuoteExportXlsxTool
import com.quatadex.agent.tools.builtin.QuoteResultDisplay
import com.tom_roush.pdfbox.pdmodel.PDDocument
import java.io.File
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.android.ext.koin.androidContext
import org.koin.core.context.GlobalContext
import org.koin.core.context.startKoin
import org.koin.core.context.stopKoin
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Job 4: quote_calculate, quote_export_pdf/xlsx and marking a quote sent, through quoteModule. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class QuoteJobsTest {
    /**
     * A getter so each call sees the Koin started in setUp, not a context captured before it
     * existed.
     */
    private val koin get() = GlobalContext.get()

    @Before
    fun setUp() {
        startKoin {
            androidContext(ApplicationProvider.getApplicationContext())
            modules(coreModule, dataModule, toolsModule, quoteModule)
        }
    }

    @After
    fun tearDown() = stopKoin()

    /**
     * Parses the raw JSON so items can mix string and number values exactly as written.
     */
    private fun args(text: String) = Json.parseToJsonElement(text) as JsonObject

    @Test
    fun calculateExportAndMarkSent() = runBlocking {
        // The inserted row's id becomes the client the context, exports and facts are tied to.
        val clientId = koin.get<ClientDao>().insert(ClientEntity(name = "李女士", community = "滨江花园", createdAt = 1, updatedAt = 1))
        val ctx = ToolContext(threadId = 2, clientId = clientId, isGlobalThread = false, turnMessageId = 5)
        // Quantities and prices are accepted both as strings and as numbers, and area may be
        // omitted.
        val items = """{"items":[
            {"name":"墙面乳胶漆","area":"客厅","quantity":"40","unit":"㎡","laborUnitPrice":"12","materialUnitPrice":"18","lossRate":"0.05"},
            {"name":"地砖铺贴","quantity":25.5,"laborUnitPrice":45}],"managementFeeRate":"0.1","discount":"0.95"}"""
        val calculated = koin.get<QuoteCalculateTool>().execute(args(items), ctx)
        val quote = calculated.display as QuoteResultDisplay
        // Loss applies to material only: 40 × 12 + 40 × 18 × 1.05 = 480 + 756 = 1236.00. The
        // second line is 25.5 × 45 = 1147.50.
        assertEquals(listOf("1236.00", "1147.50"), quote.items.map { it.lineSubtotal })
        // 2383.50 plus a 10% fee of 238.35 gives 2621.85; times 0.95 that is 2490.7575, rounded to
        // 2490.76.
        assertEquals(listOf("2383.50", "238.35", "2621.85", "2490.76"), listOf(quote.directTotal, quote.managementFee, quote.preDiscountTotal, quote.finalTotal))
        assertEquals(false to clientId, quote.isTrial to quote.clientId)

        val quoteArg = args("""{"quoteId":"${quote.quoteId}"}""")
        val pdf = koin.get<QuoteExportPdfTool>().execute(quoteArg, ctx).display as QuoteExportDisplay
        val xlsx = koin.get<QuoteExportXlsxTool>().execute(quoteArg, ctx).display as QuoteExportDisplay
        val exports = koin.get<DataPaths>().exportsDir
        for (export in listOf(pdf, xlsx)) {
            // Each export goes to exports/quotes/<client>/<quote>/<export>/ under DataPaths.
            assertTrue(export.filePath, export.filePath.startsWith(File(exports, "quotes/$clientId/${quote.quoteId}/${export.exportId}/").path))
            assertTrue(export.archivePath!!.contains("/workspace/01_客户档案/$clientId/报价记录/${export.exportId}/"))
            // A copy is filed in the client's quote-record folder in the workspace, with the same
            // bytes as the export.
            assertArrayEquals(File(export.filePath).readBytes(), File(export.archivePath!!).readBytes())
        }
        assertEquals(1, PDDocument.load(File(pdf.filePath)).use { it.numberOfPages })
        val sheet = XlsxReader.parseFile(File(xlsx.filePath)).toTsv()
        assertTrue(sheet, sheet.contains("墙面乳胶漆") && sheet.contains("地砖铺贴") && sheet.contains("2490.76"))

        koin.get<QuoteFacade>().markSentForClient(quote.quoteId!!, clientId)
        val fact = koin.get<ClientFactDao>().get(clientId, "quoted_total")!!
        // Marking the quote sent stores quoted_total as formatted text and as a decimal, with a
        // source reference naming the quote.
        assertEquals(Triple("¥2490.76", "2490.76", "quote:${quote.quoteId}"), Triple(fact.valueText, fact.valueDecimal, fact.sourceRef))
    }

    @Test
    fun badItemsAndGlobalThreadsAreAnsweredWithoutSaving() = runBlocking {
        val global = ToolContext(threadId = 1, clientId = null, isGlobalThread = true, turnMessageId = 1)
        val bad = koin.get<QuoteCalculateTool>().execute(args("""{"items":[{"name":"吊顶","quantity":"12"},{"name":"门"}]}"""), global)
        // The validation error counts items from 1, so the missing quantity is reported for item
        // 2.
        assertEquals(true to "报价参数校验失败：第 2 项缺少工程量 quantity", bad.isError to bad.contentForModel)

        val trial = koin.get<QuoteCalculateTool>().execute(args("""{"items":[{"name":"吊顶","quantity":"12","laborUnitPrice":"80"}]}"""), global)
        val display = trial.display as QuoteResultDisplay
        // The global thread gets a trial result with no quoteId, so nothing is saved. 1036.80 is
        // 1.08 × 960 (12 × 80), because the call gives neither a fee rate nor a discount and the
        // tool falls back on its defaults.
        assertEquals(Triple(true, null, "1036.80"), Triple(display.isTrial, display.quoteId, display.finalTotal))
        val export = koin.get<QuoteExportPdfTool>().execute(args("{}"), global)
        // Exporting from the global thread is refused, with a request to switch to the client's
        // window.
        assertEquals(true to "请切换到报价所属客户的窗口后导出", export.isError to export.contentForModel)
    }
}
