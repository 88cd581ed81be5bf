/*
 * Starts Koin with the core, knowledge-base and tools modules before each test and stops it
 * afterwards. Each test writes a real file into the workspace root: an xlsx built with fastexcel
 * or a two-page PDF built with PdfBox. It then runs ParseXlsxTool or ParsePdfTextTool on the
 * relative path and compares contentForModel with the exact expected text.
 */
package com.quatadex.agent.doc

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import com.quatadex.agent.app.di.coreModule
import com.quatadex.agent.app.di.kbModule
import com.quatadex.agent.app.di.toolsModule
import com.quatadex.agent.kb.Workspace
import com.quatadex.agent.tools.ToolContext
import com.quatadex.agent.tools.builtin.ParsePdfTextTool
import com.quatadex.agent.tools.builtin.ParseXlsxTool
import com.tom_roush.pdfbox.android.PDFBoxResourceLoader
import com.tom_roush.pdfbox.pdmodel.PDDocument
import com.tom_roush.pdfbox.pdmodel.PDPage
import com.tom_roush.pdfbox.pdmodel.PDPageContentStream
import com.tom_roush.pdfbox.pdmodel.font.PDType1Font
import java.io.File
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import org.dhatim.fastexcel.Workbook
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.android.ext.koin.androidContext
import org.koin.core.context.GlobalContext
import org.koin.core.context.startKoin
import org.koin.core.context.stopKoin
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import stubs.AndroidKeyStoreStandIn

/** Job 3: parse_xlsx and parse_pdf_text on files in the workspace, as toolsModule builds them. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class DocJobsTest {
    /**
     * Fixed context passed to every execute call: thread 1 marked global, no client, turn message
     * 1.
     */
    private val ctx = ToolContext(threadId = 1, clientId = null, isGlobalThread = true, turnMessageId = 1)
    /**
     * A getter, so each read asks the running Koin instance for Workspace and initializes it. It
     * must not be read before setUp starts Koin.
     */
    private val root get() = GlobalContext.get().get<Workspace>().ensureInitialized()

    @Before
    fun setUp() {
        AndroidKeyStoreStandIn.install()
        startKoin {
            androidContext(ApplicationProvider.getApplicationContext())
            modules(coreModule, kbModule, toolsModule)
        }
    }

    @After
    fun tearDown() = stopKoin()

    private fun path(p: String) = JsonObject(mapOf("path" to JsonPrimitive(p)))

    @Test
    fun parseXlsxReturnsSheetsWithSharedStringsAndNumbers() = runBlocking {
        File(root, "04_报价与方案参考/主材单价.xlsx").outputStream().use { out ->
            val wb = Workbook(out, "test", "1.0")
            // The second row leaves column 1 empty, which the expected output shows as two tabs
            // between 仿古砖 and 128.5.
            wb.newWorksheet("瓷砖").apply { value(0, 0, "品名"); value(0, 1, "单价"); value(1, 0, "仿古砖"); value(1, 2, 128.5) }
            wb.newWorksheet("涂料").apply { value(0, 0, "乳胶漆"); value(0, 1, 35) }
            wb.finish()
        }
        val result = GlobalContext.get().get<ParseXlsxTool>().execute(path("04_报价与方案参考/主材单价.xlsx"), ctx)
        // Each sheet becomes a heading with its name and each row a tab-joined line, and the
        // output opens with a heading for the file's relative path.
        assertEquals(
            "# 文件：04_报价与方案参考/主材单价.xlsx\n\n## 工作表：瓷砖\n品名\t单价\n仿古砖\t\t128.5\n\n## 工作表：涂料\n乳胶漆\t35",
            result.contentForModel,
        )
    }

    @Test
    fun parsePdfTextReturnsThePagesText() = runBlocking {
        // PdfBox on Android must be initialized with a context before documents and fonts are
        // used.
        PDFBoxResourceLoader.init(ApplicationProvider.getApplicationContext<Application>())
        PDDocument().use { doc ->
            repeat(2) { i ->
                val page = PDPage().also(doc::addPage)
                PDPageContentStream(doc, page).use {
                    it.beginText(); it.setFont(PDType1Font.HELVETICA, 12f); it.newLineAtOffset(72f, 700f)
                    // Page 1 gets a full sentence and page 2 only x, so the tool's note flags page
                    // 2 as having little text.
                    it.showText(if (i == 0) "Waterproofing height 1.8 m in the shower area" else "x"); it.endText()
                }
            }
            doc.save(File(root, "03_装修知识与工艺/规范.pdf"))
        }
        val result = GlobalContext.get().get<ParsePdfTextTool>().execute(path("03_装修知识与工艺/规范.pdf"), ctx)
        // isError must be false; the content is the failure message, so a failure shows what the
        // tool returned.
        assertFalse(result.contentForModel, result.isError)
        assertEquals(
            "# PDF：03_装修知识与工艺/规范.pdf（共 2 页，已读取 2 页）\n提示：第 2 页文本较少（疑为扫描件或图纸）。\n\n--- 第 1 页 ---\nWaterproofing height 1.8 m in the shower area\n--- 第 2 页 ---\nx",
            result.contentForModel,
        )
    }
}
