/*
 * Runs the inbox screen against the app's real Koin graph and Room database, with WorkManager in
 * test mode. The first test seeds items awaiting a client in two WeChat sessions and checks that
 * they are grouped by session. It then assigns one session to a client, which updates the rows and
 * enqueues the unique inbox work. Last it checks that an expired binding shows a banner that
 * navigates to re-binding. The second test seeds an image and a PDF and opens and closes the
 * preview of each.
 */
package com.quatadex.agent.ui.inbox

import android.app.Application
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.hasAnyDescendant
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.junit4.v2.createComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import androidx.work.Configuration
import androidx.work.WorkManager
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import com.quatadex.agent.app.di.chatModule
import com.quatadex.agent.app.di.compactionModule
import com.quatadex.agent.app.di.dataModule
import com.quatadex.agent.app.di.ilinkModule
import com.quatadex.agent.app.di.inboxModule
import com.quatadex.agent.app.di.kbModule
import com.quatadex.agent.app.di.llmModule
import com.quatadex.agent.app.di.logModule
import com.quatadex.agent.app.di.memoryModule
import com.quatadex.agent.app.di.toolsModule
import com.quatadex.agent.core.CoreKoinRule
import com.quatadex.agent.core.storage.DataPaths
import com.quatadex.agent.data.db.dao.ClientDao
import com.quatadex.agent.data.db.dao.InboxDao
import com.quatadex.agent.data.db.entity.ClientEntity
import com.quatadex.agent.data.db.entity.InboxItemEntity
import com.quatadex.agent.inbox.ilink.ILinkStateRepository
import com.quatadex.agent.inbox.stage2.InboxWorker
import com.quatadex.agent.ui.theme.QuataDexTheme
import com.tom_roush.pdfbox.android.PDFBoxResourceLoader
import com.tom_roush.pdfbox.pdmodel.PDDocument
import com.tom_roush.pdfbox.pdmodel.PDPage
import java.awt.image.BufferedImage
import java.io.File
import javax.imageio.ImageIO
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class InboxJobTest {
    /**
     * Order 0 makes the Koin rule the outer one, so the modules are started before the compose
     * rule sets up and stopped after it tears down.
     */
    @get:Rule(order = 0) val koin = CoreKoinRule(logModule, dataModule, llmModule, chatModule, compactionModule, memoryModule, kbModule, toolsModule, ilinkModule, inboxModule)
    @get:Rule(order = 1) val compose = createComposeRule()
    private val app: Application = ApplicationProvider.getApplicationContext()

    @Before
    fun startWork() {
        // Test WorkManager with a synchronous executor must be set up before anything enqueues
        // work; without it, WorkManager.getInstance fails.
        WorkManagerTestInitHelper.initializeTestWorkManager(app, Configuration.Builder().setExecutor(SynchronousExecutor()).build())
    }

    @Test
    fun sessionsShowGroupedAssigningQueuesProcessingAndAnExpiredSessionLeadsToBind() = runBlocking {
        val koin = GlobalContext.get()
        val inboxDao = koin.get<InboxDao>()
        // The client that the picker offers by name below.
        val clientId = koin.get<ClientDao>().insert(ClientEntity(name = "张三", community = "阳光小区", createdAt = 1, updatedAt = 1))
        // Items a and b share session s1 (source times 2000 and 2001), and c is alone in s2
        // (source time 1000). Every item starts in stage needs_client.
        listOf("a" to "s1", "b" to "s1", "c" to "s2").forEachIndexed { i, (id, session) ->
            inboxDao.insertIgnore(
                InboxItemEntity(
                    source = "wechat_ilink", externalId = id, sessionId = session, attribution = "unknown", msgType = "text",
                    rawText = "消息$id", stage = "needs_client", sourceTime = if (session == "s1") 2_000L + i else 1_000L, createdAt = 1_000L + i,
                ),
            )
        }
        var navigatedToBind = false
        // The view model is built by hand, with every dependency taken from Koin.
        val viewModel = InboxViewModel(RoomInboxUiDataSource(koin.get(), koin.get(), koin.get()), koin.get(), koin.get(), koin.get(), koin.get())
        compose.setContent { QuataDexTheme { InboxScreen(onBack = {}, onNavigateToExpired = { navigatedToBind = true }, viewModel = viewModel) } }

        // Waits for the s1 group, which counts its two items; the s2 group counts one.
        compose.waitUntil(10_000) { compose.onAllNodesWithText("wechat_ilink · 2 条待归属").fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("wechat_ilink · 1 条待归属").assertExists()
        // The wait below expects the first group's client picker to be the one for session s1.
        compose.onAllNodesWithText("选择客户")[0].performClick()
        compose.onNodeWithText("张三").performClick()
        compose.waitUntil(10_000) {
            // Polls the DAO from inside the wait; it passes once every s1 row carries the new
            // client id and the stage received.
            runBlocking { inboxDao.listBySession("s1") }.all { it.clientId == clientId && it.stage == "received" }
        }
        // The assigned group leaves the list once its items no longer await a client.
        compose.waitUntil(10_000) { compose.onAllNodesWithText("wechat_ilink · 2 条待归属").fetchSemanticsNodes().isEmpty() }
        // Assigning a client enqueued the inbox work under its unique name.
        assertTrue(WorkManager.getInstance(app).getWorkInfosForUniqueWork(InboxWorker.UNIQUE_WORK_NAME).get().isNotEmpty())

        val repository = koin.get<ILinkStateRepository>()
        // A session is bound first and then marked expired, which puts the screen in the expired
        // state that shows the re-scan banner.
        repository.saveBoundSession("token-1")
        repository.markSessionExpired()
        compose.waitUntil(10_000) { compose.onAllNodesWithText("微信连接已过期，点此重新扫码").fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("微信连接已过期，点此重新扫码").performClick()
        assertTrue(navigatedToBind)
    }

    @Test
    @Config(qualifiers = "h1200dp")
    fun tappingAnImageOrAPdfItemOpensItsPreviewAndClosesIt() = runBlocking {
        val koin = GlobalContext.get()
        // Media files go into the app's inbox media directory, which is created first if it is
        // missing.
        val dir = koin.get<DataPaths>().inboxMediaDir.apply { mkdirs() }
        // A real 400×300 PNG is written, so the image preview has something to decode.
        val image = File(dir, "现场.png").also { ImageIO.write(BufferedImage(400, 300, BufferedImage.TYPE_INT_RGB), "png", it) }
        // PDFBox needs its resource loader initialised before it creates or saves a document.
        PDFBoxResourceLoader.init(app)
        // Eight blank pages, so the preview can be checked to show fewer pages than the file has.
        val pdf = File(dir, "图纸.pdf").also { f -> PDDocument().use { doc -> repeat(8) { doc.addPage(PDPage()) }; doc.save(f) } }
        // The image is stored with message type image and the PDF with type file. Both are marked
        // ready, in one session, and await a client.
        listOf(Triple("img", "image", image), Triple("pdf", "file", pdf)).forEachIndexed { i, (id, type, file) ->
            koin.get<InboxDao>().insertIgnore(
                InboxItemEntity(
                    source = "wechat_ilink", externalId = id, sessionId = "s1", attribution = "unknown", msgType = type, mediaPath = file.absolutePath,
                    mediaStatus = "ready", stage = "needs_client", sourceTime = 1_000L + i, createdAt = 1_000L + i,
                ),
            )
        }
        val viewModel = InboxViewModel(RoomInboxUiDataSource(koin.get(), koin.get(), koin.get()), koin.get(), koin.get(), koin.get(), koin.get())
        compose.setContent { QuataDexTheme { InboxScreen(onBack = {}, onNavigateToExpired = {}, viewModel = viewModel) } }

        // The image in the session card opens fullscreen.
        compose.waitUntil(10_000) { compose.onAllNodesWithText("现场.png").fetchSemanticsNodes().size == 2 }
        compose.onAllNodesWithText("现场.png")[0].performClick()
        compose.waitUntil(10_000) { compose.onAllNodesWithContentDescription("图片预览").fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithContentDescription("关闭预览").performClick()
        compose.waitUntil(10_000) { compose.onAllNodesWithContentDescription("图片预览").fetchSemanticsNodes().isEmpty() }

        // The PDF under 最近收到 shows its first 6 of 8 pages.
        compose.onAllNodesWithText("图纸.pdf")[1].performClick()
        compose.waitUntil(10_000) { compose.onAllNodesWithContentDescription("PDF 第 1 页").fetchSemanticsNodes().isNotEmpty() }
        // The page list is found as the scrollable node that holds page 1, and its collection info
        // gives the number of pages it shows.
        val pages = compose.onNode(hasScrollToIndexAction() and hasAnyDescendant(hasContentDescription("PDF 第 1 页"))).fetchSemanticsNode()
        assertEquals(6, pages.config[SemanticsProperties.CollectionInfo].rowCount)
        compose.onNodeWithContentDescription("关闭预览").performClick()
        compose.waitUntil(10_000) { compose.onAllNodesWithContentDescription("PDF 第 1 页").fetchSemanticsNodes().isEmpty() }
    }
}
