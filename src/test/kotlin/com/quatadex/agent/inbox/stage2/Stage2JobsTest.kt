package com.quatadex.agent.inbox.stage2

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import androidx.work.Configuration
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import com.quatadex.agent.app.di.chatModule
import com.quatadex.agent.app.di.compactionModule
import com.quatadex.agent.app.di.coreModule
import com.quatadex.agent.app.di.dataModule
import com.quatadex.agent.app.di.inboxModule
import com.quatadex.agent.app.di.kbModule
import com.quatadex.agent.app.di.llmModule
import com.quatadex.agent.app.di.logModule
import com.quatadex.agent.app.di.memoryModule
import com.quatadex.agent.app.di.toolsModule
import com.quatadex.agent.core.settings.RelayRoutingConfig
import com.quatadex.agent.core.settings.SettingsRepository
import com.quatadex.agent.core.storage.DataPaths
import com.quatadex.agent.data.db.dao.ClientDao
import com.quatadex.agent.data.db.dao.InboxDao
import com.quatadex.agent.data.db.entity.ClientEntity
import com.quatadex.agent.data.db.entity.InboxItemEntity
import com.quatadex.agent.memory.FactRepository
import com.quatadex.agent.memory.MemoryRepository
import com.tom_roush.pdfbox.android.PDFBoxResourceLoader
import com.tom_roush.pdfbox.pdmodel.PDDocument
import com.tom_roush.pdfbox.pdmodel.PDPage
import com.tom_roush.pdfbox.pdmodel.PDPageContentStream
import com.tom_roush.pdfbox.pdmodel.font.PDType1Font
import java.awt.image.BufferedImage
import java.io.File
import javax.imageio.ImageIO
import kotlinx.coroutines.runBlocking
import org.dhatim.fastexcel.Workbook
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.android.ext.koin.androidContext
import org.koin.core.component.KoinComponent
import org.koin.core.component.get
import org.koin.core.context.startKoin
import org.koin.core.context.stopKoin
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import stubs.AndroidKeyStoreStandIn
import stubs.RelayStandIn

/** Stage 2 as the app runs it: InboxWorker through WorkManager's test driver, against the relay stand-in. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class Stage2JobsTest : KoinComponent {
    private val app: Application = ApplicationProvider.getApplicationContext()
    private val relay = RelayStandIn(acceptedKeys = setOf("key-miner", "key-gpt", "key-qwen", "key-grok", "key-image"))
    private val inboxDao get() = get<InboxDao>()
    private var clientId = 0L

    @Before
    fun setUp() = runBlocking {
        AndroidKeyStoreStandIn.install()
        WorkManagerTestInitHelper.initializeTestWorkManager(app, Configuration.Builder().setExecutor(SynchronousExecutor()).build())
        startKoin { androidContext(app); modules(coreModule, logModule, dataModule, llmModule, chatModule, compactionModule, memoryModule, kbModule, toolsModule, inboxModule) }
        val settings = get<SettingsRepository>()
        settings.update { it.copy(relayRouting = RelayRoutingConfig(hosts = listOf(relay.baseUrl))) }
        mapOf("miner" to "key-miner", "gpt_pro" to "key-gpt", "qwen" to "key-qwen", "grok" to "key-grok", "gpt_image" to "key-image")
            .forEach(settings::setChannelApiKey)
        clientId = get<ClientDao>().insert(ClientEntity(name = "张三", community = "阳光小区", createdAt = 1, updatedAt = 1))
    }

    @After
    fun tearDown() {
        stopKoin()
        relay.close()
    }

    private fun media(name: String, write: (File) -> Unit) = File(get<DataPaths>().inboxMediaDir.apply { mkdirs() }, name).also(write)

    private fun item(externalId: String, msgType: String, rawText: String? = null, media: File? = null, session: String = "s1") =
        runBlocking {
            inboxDao.insertIgnore(
                InboxItemEntity(
                    source = "wechat_ilink", externalId = externalId, sessionId = session, clientId = clientId, attribution = "explicit",
                    msgType = msgType, rawText = rawText, mediaPath = media?.absolutePath, mediaStatus = if (media != null) "ready" else "none",
                    sourceTime = 1_000, createdAt = 1_000,
                ),
            )
        }

    /** Enqueues as the app does, meets the network constraint and waits for the run to end. */
    private fun runWorker(): WorkInfo {
        get<InboxStage2Coordinator>().enqueueIfNeeded()
        val wm = WorkManager.getInstance(app)
        val id = wm.getWorkInfosForUniqueWork(InboxWorker.UNIQUE_WORK_NAME).get().last().id
        WorkManagerTestInitHelper.getTestDriver(app)!!.setAllConstraintsMet(id)
        repeat(300) { if (!wm.getWorkInfoById(id).get()!!.state.isFinished) Thread.sleep(50) }
        return wm.getWorkInfoById(id).get()!!
    }

    private fun stages() = runBlocking { inboxDao.listBySession("s1") }.associate { it.externalId to it.stage }

    @Test
    fun pendingItemsAreExtractedArchivedIntoTheClientFolderWithFactsAndAFailedItemIsRetried() {
        item("t", "text", rawText = "客厅 area=30平米 记住：业主喜欢原木风")
        item("x", "file", media = media("报价.xlsx") { f ->
            f.outputStream().use { out -> Workbook(out, "t", "1.0").apply { newWorksheet("主材").apply { value(0, 0, "仿古砖"); value(0, 1, 128) }; finish() } }
        })
        PDFBoxResourceLoader.init(app)
        item("p", "file", media = media("图纸.pdf") { f ->
            PDDocument().use { doc ->
                val page = PDPage().also(doc::addPage)
                PDPageContentStream(doc, page).use { it.beginText(); it.setFont(PDType1Font.HELVETICA, 12f); it.newLineAtOffset(72f, 700f); it.showText("Kitchen width 2.4 m along the window wall"); it.endText() }
                doc.save(f)
            }
        })
        item("i", "image", media = media("截图.png") { ImageIO.write(BufferedImage(200, 300, BufferedImage.TYPE_INT_RGB), "png", it) })
        val missing = File(get<DataPaths>().inboxMediaDir, "备注.txt")
        item("m", "file", media = missing)

        assertEquals(WorkInfo.State.SUCCEEDED, runWorker().state)
        assertEquals(mapOf("t" to "archived", "x" to "archived", "p" to "archived", "i" to "archived", "m" to "failed"), stages())
        val archived = runBlocking { inboxDao.listBySession("s1") }.associateBy { it.externalId }
        assertTrue(archived["x"]!!.extractedText!!, archived["x"]!!.extractedText!!.contains("仿古砖\t128"))
        assertTrue(archived["p"]!!.extractedText!!.contains("Kitchen width 2.4 m"))
        assertTrue(archived["i"]!!.extractedText!!, archived["i"]!!.extractedText!!.contains("看到"))
        val folder = File(get<DataPaths>().workspaceDir, "01_客户档案/$clientId/沟通记录")
        val md = folder.listFiles()!!.single().readText()
        assertTrue(md, md.contains("仿古砖") && md.contains("Kitchen width"))
        assertEquals("30平米", runBlocking { get<FactRepository>().getFact(clientId, "area") }!!.valueText)
        assertEquals(listOf("业主喜欢原木风"), runBlocking { get<MemoryRepository>().listActive("client", clientId) }.map { it.content })

        missing.writeText("业主周末在家")
        runBlocking { inboxDao.resetFailedItem(archived["m"]!!.id) }
        assertEquals(WorkInfo.State.SUCCEEDED, runWorker().state)
        assertEquals("archived", stages()["m"])
    }

    @Test
    fun aSpentVisionBudgetStopsTheRunAndWakesItTheNextDay() {
        runBlocking { get<SettingsRepository>().update { it.copy(stage2DailyVisionImageLimit = 0) } }
        item("i", "image", media = media("截图.png") { ImageIO.write(BufferedImage(50, 50, BufferedImage.TYPE_INT_RGB), "png", it) })

        assertEquals(WorkInfo.State.SUCCEEDED, runWorker().state)
        assertEquals("received", stages()["i"])
        val wake = WorkManager.getInstance(app).getWorkInfosForUniqueWork(InboxWorker.BUDGET_WAKE_WORK_NAME).get().single()
        assertEquals(WorkInfo.State.ENQUEUED, wake.state)
        assertTrue(wake.initialDelayMillis >= 60_000)
    }

    @Test
    fun moreThanThirtyItemsWaitForConfirmation() {
        repeat(31) { item("t$it", "text", rawText = "第 $it 条") }

        assertEquals(WorkInfo.State.SUCCEEDED, runWorker().state)
        assertEquals(setOf("received"), stages().values.toSet())
        val coordinator = get<InboxStage2Coordinator>()
        assertEquals(31, coordinator.batchGateState.value.pendingItemsCount)
        assertTrue(coordinator.batchGateState.value.requiresConfirmation)

        val summary = runBlocking { coordinator.confirmLargeBatchAndRun() }
        assertEquals(31 to 1, summary.extractedCount to summary.archivedSessions)
        assertEquals(setOf("archived"), stages().values.toSet())
    }
}
