/*
 * Runs the inbox's second stage through InboxWorker under WorkManager's test driver, with relay
 * routing pointed at RelayStandIn. Items of each kind are extracted and archived into the client
 * folder with facts and memories, and a failed item is retried. A spent vision budget defers the
 * run, and more than thirty items wait for confirmation. The same setup drives
 * LocalImportController over a DocumentsProvider folder and ShareReceiverActivity through a real
 * launch, checking the inbox rows each one creates. setUp starts Koin for every test, sets one key
 * per relay channel, and inserts one client.
 */
package com.quatadex.agent.inbox.stage2

import android.app.Application
import android.content.ClipData
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.node.RootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getAllSemanticsNodes
import androidx.compose.ui.semantics.getOrNull
import androidx.core.view.children
import androidx.test.core.app.ActivityScenario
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
import com.quatadex.agent.inbox.saf.ImportPrepareResult
import com.quatadex.agent.inbox.saf.LocalImportController
import com.quatadex.agent.inbox.saf.LocalMediaMetadata
import com.quatadex.agent.inbox.share.ShareReceiverActivity
import com.quatadex.agent.memory.FactRepository
import com.quatadex.agent.memory.MemoryRepository
import com.tom_roush.pdfbox.android.PDFBoxResourceLoader
import com.tom_roush.pdfbox.pdmodel.PDDocument
import com.tom_roush.pdfbox.pdmodel.PDPage
import com.tom_roush.pdfbox.pdmodel.PDPageContentStream
import com.tom_roush.pdfbox.pdmodel.font.PDType1Font
import java.awt.image.BufferedImage
import java.io.File
import java.time.Duration
import javax.imageio.ImageIO
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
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
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast
import stubs.AndroidKeyStoreStandIn
import stubs.FolderDocumentsProvider
import stubs.RelayStandIn

/**
 * The inbox jobs as the app runs them: stage 2 through InboxWorker and WorkManager's test driver against the
 * relay stand-in, the local import through the SAF provider stand-in, sharing through ShareReceiverActivity.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class Stage2JobsTest : KoinComponent {
    private val app: Application = ApplicationProvider.getApplicationContext()
    /**
     * The five keys the relay accepts match the five channel keys set in setUp.
     */
    private val relay = RelayStandIn(acceptedKeys = setOf("key-miner", "key-gpt", "key-qwen", "key-grok", "key-image"))
    /**
     * A getter, so each use resolves InboxDao from the Koin instance started for the running test.
     */
    private val inboxDao get() = get<InboxDao>()
    /**
     * Id of the client inserted in setUp, and item() uses it as the default owner.
     */
    private var clientId = 0L

    @Before
    fun setUp() = runBlocking {
        AndroidKeyStoreStandIn.install()
        // SynchronousExecutor runs WorkManager's internal tasks on the calling thread.
        WorkManagerTestInitHelper.initializeTestWorkManager(app, Configuration.Builder().setExecutor(SynchronousExecutor()).build())
        startKoin { androidContext(app); modules(coreModule, logModule, dataModule, llmModule, chatModule, compactionModule, memoryModule, kbModule, toolsModule, inboxModule) }
        val settings = get<SettingsRepository>()
        // The relay's base URL is the only routing host.
        settings.update { it.copy(relayRouting = RelayRoutingConfig(hosts = listOf(relay.baseUrl))) }
        mapOf("miner" to "key-miner", "gpt_pro" to "key-gpt", "qwen" to "key-qwen", "grok" to "key-grok", "gpt_image" to "key-image")
            .forEach(settings::setChannelApiKey)
        // insert returns the new row id, which is kept as the default client for item().
        clientId = get<ClientDao>().insert(ClientEntity(name = "张三", community = "阳光小区", createdAt = 1, updatedAt = 1))
    }

    @After
    fun tearDown() {
        // Every test starts its own Koin in setUp, so it is stopped here before the relay closes.
        stopKoin()
        relay.close()
    }

    /**
     * Creates the inbox media directory if absent, then lets the writer fill the named file in it.
     */
    private fun media(name: String, write: (File) -> Unit) = File(get<DataPaths>().inboxMediaDir.apply { mkdirs() }, name).also(write)

    /**
     * Inserts an explicitly attributed wechat_ilink row. mediaStatus is ready whenever a file is
     * passed, even one not yet written, and the "m" item below relies on that.
     */
    private fun item(externalId: String, msgType: String, rawText: String? = null, media: File? = null, session: String = "s1", client: Long = clientId) =
        runBlocking {
            inboxDao.insertIgnore(
                InboxItemEntity(
                    source = "wechat_ilink", externalId = externalId, sessionId = session, clientId = client, attribution = "explicit",
                    msgType = msgType, rawText = rawText, mediaPath = media?.absolutePath, mediaStatus = if (media != null) "ready" else "none",
                    sourceTime = 1_000, createdAt = 1_000,
                ),
            )
        }

    /** Enqueues as the app does, meets the network constraint and waits for the run to end. */
    private fun runWorker(): WorkInfo {
        // Enqueues through the coordinator, so the unique work name and constraints are the app's
        // own.
        get<InboxStage2Coordinator>().enqueueIfNeeded()
        val wm = WorkManager.getInstance(app)
        // The last entry under the unique work name is taken as this run.
        val id = wm.getWorkInfosForUniqueWork(InboxWorker.UNIQUE_WORK_NAME).get().last().id
        // Marking the constraints met lets the synchronous executor start the worker.
        WorkManagerTestInitHelper.getTestDriver(app)!!.setAllConstraintsMet(id)
        // Waits up to 300 × 50 ms = 15 s. The state is read even if the run never finished, so a
        // hang fails the state assertion instead of blocking.
        repeat(300) { if (!wm.getWorkInfoById(id).get()!!.state.isFinished) Thread.sleep(50) }
        return wm.getWorkInfoById(id).get()!!
    }

    /**
     * Maps each item of session s1 to its stage, keyed by external id.
     */
    private fun stages() = runBlocking { inboxDao.listBySession("s1") }.associate { it.externalId to it.stage }

    @Test
    fun pendingItemsAreExtractedArchivedIntoTheClientFolderWithFactsAndAFailedItemIsRetried() {
        // The area=30平米 pair should become the "area" fact, and the text after 记住： should become a
        // memory of the client, as asserted below.
        item("t", "text", rawText = "客厅 area=30平米 记住：业主喜欢原木风")
        item("x", "file", media = media("报价.xlsx") { f ->
            f.outputStream().use { out -> Workbook(out, "t", "1.0").apply { newWorksheet("主材").apply { value(0, 0, "仿古砖"); value(0, 1, 128) }; finish() } }
        })
        // PDFBox on Android needs its resources loaded before a document is built.
        PDFBoxResourceLoader.init(app)
        item("p", "file", media = media("图纸.pdf") { f ->
            PDDocument().use { doc ->
                val page = PDPage().also(doc::addPage)
                // The first page carries real text in 12 pt Helvetica, which should come back
                // through the text layer.
                PDPageContentStream(doc, page).use { it.beginText(); it.setFont(PDType1Font.HELVETICA, 12f); it.newLineAtOffset(72f, 700f); it.showText("Kitchen width 2.4 m along the window wall"); it.endText() }
                doc.addPage(PDPage()) // a scanned page: no text layer, read from its page image
                doc.save(f)
            }
        })
        item("i", "image", media = media("截图.png") { ImageIO.write(BufferedImage(200, 300, BufferedImage.TYPE_INT_RGB), "png", it) })
        // The path names a file not yet written, so this item fails now; the file is written later
        // to test the retry.
        val missing = File(get<DataPaths>().inboxMediaDir, "备注.txt")
        item("m", "file", media = missing)
        val otherClient = runBlocking { get<ClientDao>().insert(ClientEntity(name = "李四", community = "", createdAt = 1, updatedAt = 1)) }
        // Same session s1 but another client, so its note must land in that client's folder.
        item("o", "text", rawText = "李四家阳台要封窗", client = otherClient)

        // The run succeeds as a whole even though one item fails; the failure is recorded only in
        // that item's stage.
        assertEquals(WorkInfo.State.SUCCEEDED, runWorker().state)
        assertEquals(mapOf("t" to "archived", "x" to "archived", "p" to "archived", "i" to "archived", "m" to "failed", "o" to "archived"), stages())
        // Notes go to 01_客户档案/<client id>/沟通记录 under the workspace, with a single file in that
        // folder here.
        val otherNote = File(get<DataPaths>().workspaceDir, "01_客户档案/$otherClient/沟通记录").listFiles()!!.single().readText()
        assertTrue(otherNote, otherNote.contains("阳台要封窗"))
        val archived = runBlocking { inboxDao.listBySession("s1") }.associateBy { it.externalId }
        assertTrue(archived["x"]!!.extractedText!!, archived["x"]!!.extractedText!!.contains("仿古砖\t128"))
        assertTrue(archived["p"]!!.extractedText!!.contains("Kitchen width 2.4 m"))
        // The second PDF page has no text layer and is labelled as page 2 read by visual
        // recognition.
        assertTrue(archived["p"]!!.extractedText!!, archived["p"]!!.extractedText!!.contains("第 2 页（视觉识别）"))
        assertTrue(archived["i"]!!.extractedText!!, archived["i"]!!.extractedText!!.contains("看到"))
        val folder = File(get<DataPaths>().workspaceDir, "01_客户档案/$clientId/沟通记录")
        // All of 张三's archived items go into one note file, which holds both the spreadsheet text
        // and the PDF text.
        val md = folder.listFiles()!!.single().readText()
        assertTrue(md, md.contains("仿古砖") && md.contains("Kitchen width"))
        // The fact value keeps its unit.
        assertEquals("30平米", runBlocking { get<FactRepository>().getFact(clientId, "area") }!!.valueText)
        assertEquals(listOf("业主喜欢原木风"), runBlocking { get<MemoryRepository>().listActive("client", clientId) }.map { it.content })

        missing.writeText("业主周末在家")
        // resetFailedItem makes the failed row eligible again, so the next run picks it up now
        // that its file exists.
        runBlocking { inboxDao.resetFailedItem(archived["m"]!!.id) }
        assertEquals(WorkInfo.State.SUCCEEDED, runWorker().state)
        assertEquals("archived", stages()["m"])
    }

    @Test
    fun aSpentVisionBudgetStopsTheRunAndWakesItTheNextDay() {
        // A daily vision limit of zero leaves no budget even for the first image.
        runBlocking { get<SettingsRepository>().update { it.copy(stage2DailyVisionImageLimit = 0) } }
        item("i", "image", media = media("截图.png") { ImageIO.write(BufferedImage(50, 50, BufferedImage.TYPE_INT_RGB), "png", it) })

        assertEquals(WorkInfo.State.SUCCEEDED, runWorker().state)
        // The image stays received, untouched, while the run itself still reports success.
        assertEquals("received", stages()["i"])
        // The worker enqueues a separate delayed wake under BUDGET_WAKE_WORK_NAME; the test
        // asserts only a delay of at least a minute, not the exact time until the next day.
        val wake = WorkManager.getInstance(app).getWorkInfosForUniqueWork(InboxWorker.BUDGET_WAKE_WORK_NAME).get().single()
        assertEquals(WorkInfo.State.ENQUEUED, wake.state)
        assertTrue(wake.initialDelayMillis >= 60_000)
    }

    @Test
    fun moreThanThirtyItemsWaitForConfirmation() {
        // 31 items, one more than the thirty named in the test.
        repeat(31) { item("t$it", "text", rawText = "第 $it 条") }

        // The worker succeeds yet leaves every item received, and the gate state reports the count
        // and the need to confirm.
        assertEquals(WorkInfo.State.SUCCEEDED, runWorker().state)
        assertEquals(setOf("received"), stages().values.toSet())
        val coordinator = get<InboxStage2Coordinator>()
        assertEquals(31, coordinator.batchGateState.value.pendingItemsCount)
        assertTrue(coordinator.batchGateState.value.requiresConfirmation)

        // confirmLargeBatchAndRun returns a summary after the batch has run: 31 items extracted,
        // all from session s1, so one session archived.
        val summary = runBlocking { coordinator.confirmLargeBatchAndRun() }
        assertEquals(31 to 1, summary.extractedCount to summary.archivedSessions)
        assertEquals(setOf("archived"), stages().values.toSet())
    }

    @Test
    fun aFolderAndPickedFilesBecomeInboxItemsAndUnsupportedFilesAreCounted() = runBlocking {
        // The tree holds five files on two levels: a PDF, an old .xls and a .jpg whose content is
        // plain text at the top, and a PNG and a text note in a subfolder.
        val folder = File(app.cacheDir, "装修资料").apply { mkdirs() }
        File(folder, "图纸.pdf").writeBytes("%PDF-1.4\n%%EOF".toByteArray())
        File(folder, "现场").mkdirs()
        ImageIO.write(BufferedImage(20, 20, BufferedImage.TYPE_INT_RGB), "png", File(folder, "现场/墙面.png"))
        File(folder, "现场/备注.txt").writeText("墙面开裂")
        File(folder, "旧报价.xls").writeBytes(byteArrayOf(0xD0.toByte(), 0xCF.toByte(), 0x11, 0xE0.toByte()))
        File(folder, "伪装.jpg").writeText("not an image")
        val controller = get<LocalImportController>()

        // install returns the tree URI for the folder, and the cast fails the test unless
        // preparation came back Ready.
        val tree = controller.prepareTreeImport(FolderDocumentsProvider.install(folder)) as ImportPrepareResult.Ready
        val progress = controller.importItems(tree.items, clientId)
        // 5 files processed and 3 enqueued (the PDF, the PNG and the note), with no duplicates;
        // the .xls and the disguised .jpg are the 2 rejected.
        assertEquals(listOf(5, 3, 0), listOf(progress.processedCount, progress.enqueuedCount, progress.duplicateSkippedCount))
        assertEquals(setOf("旧报价.xls", "伪装.jpg"), progress.rejectedItems.map { it.fileName }.toSet())
        val png = inboxDao.observeAll().first().single { it.msgType == "image" }
        assertEquals("received" to clientId, png.stage to png.clientId)
        // Local imports store LocalMediaMetadata holding the original file name and MIME type.
        val meta = Json.decodeFromString(LocalMediaMetadata.serializer(), png.mediaMetaJson!!)
        assertEquals("墙面.png" to "image/png", meta.originalDisplayName to meta.mimeType)

        // Picked without a client: the new file waits for one, the one already imported is a duplicate.
        val picked = controller.prepareUrisImport(listOf("现场/备注.txt", "图纸.pdf").map(FolderDocumentsProvider::documentUri)) as ImportPrepareResult.Ready
        // Rewriting the PDF after prepare gives it new content, so it is imported again, while the
        // unchanged note counts as the duplicate. Duplicates are thus not judged by name alone.
        File(folder, "图纸.pdf").writeBytes("%PDF-1.7 new".toByteArray())
        val second = controller.importItems(picked.items, null)
        assertEquals(1 to 1, second.enqueuedCount to second.duplicateSkippedCount)
        // With no client given, the newly imported item's stage is needs_client instead of
        // received.
        assertEquals("needs_client", inboxDao.observeAll().first().single { it.mediaPath!!.endsWith(".pdf") && it.clientId == null }.stage)
    }

    /** The share as Android runs it: ShareReceiverActivity started by [intent], its main looper idled until [done]. */
    private fun share(intent: Intent, done: (ShareReceiverActivity) -> Boolean): ShareReceiverActivity {
        lateinit var activity: ShareReceiverActivity
        // setClassName targets the activity explicitly, and onActivity captures the instance once
        // it is running.
        ActivityScenario.launch<ShareReceiverActivity>(intent.setClassName(app, ShareReceiverActivity::class.java.name)).onActivity { activity = it }
        activity.idleUntil { done(activity) }
        return activity
    }

    /**
     * Depth-first search of the view tree for the first view that is a Compose root.
     */
    private fun View.composeRoot(): RootForTest? = this as? RootForTest ?: (this as? ViewGroup)?.children?.firstNotNullOfOrNull { it.composeRoot() }

    /** Idles the main looper and lays the screen out (Robolectric draws no frames) until [condition]. */
    private fun ShareReceiverActivity.idleUntil(condition: () -> Boolean) {
        repeat(400) {
            // Advances the main looper's clock 20 ms per round, so delayed posts run as well.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            // A layout pass every round keeps the semantics tree read by the condition up to date.
            window.decorView.composeRoot()?.measureAndLayoutForTest()
            if (condition()) return
            Thread.sleep(10)
        }
        // Gives up after 400 rounds, each taking at least 30 ms.
        throw AssertionError("the share screen did not get there")
    }

    /** The picker's row for [text], once it takes taps (rows are off while the share is read or written). */
    private fun ShareReceiverActivity.row(text: String): SemanticsNode? =
        window.decorView.composeRoot()?.semanticsOwner?.getAllSemanticsNodes(true)?.firstOrNull { node ->
            node.config.getOrNull(SemanticsProperties.Text)?.any { it.text == text } == true && node.config.getOrNull(SemanticsActions.OnClick) != null
        }

    /** Shares [intent], taps the client 张三 in the picker and waits for the screen to close. */
    private fun shareToClient(intent: Intent) {
        val picker = share(intent) { it.row("张三") != null }
        // Invokes the row's click action through semantics, the same handler a tap reaches.
        picker.row("张三")!!.config[SemanticsActions.OnClick].action!!()
        // Picking a client saves the share and then finishes the activity.
        picker.idleUntil { picker.isFinishing }
    }

    @Test
    fun sharedTextAndFilesBecomeInboxItemsOfThePickedClientAndOwnFilesAreRefused() = runBlocking {
        // A plain-text share becomes one text item, and the toast names the client and the pending
        // count.
        shareToClient(Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "客厅要刷成米白色"))
        assertEquals("已存入【张三】收件箱（1 条待整理）", ShadowToast.getTextOfLatestToast())

        val folder = File(app.cacheDir, "分享").apply { mkdirs() }
        ImageIO.write(BufferedImage(20, 20, BufferedImage.TYPE_INT_RGB), "png", File(folder, "现场.png"))
        File(folder, "清单.txt").writeText("瓷砖 20 箱")
        FolderDocumentsProvider.install(folder)
        val uris = listOf("现场.png", "清单.txt").map(FolderDocumentsProvider::documentUri)
        // Grants the app read access to these URIs, as the grant flag on a real share would.
        uris.forEach { app.grantUriPermission(app.packageName, it, Intent.FLAG_GRANT_READ_URI_PERMISSION) }
        shareToClient(
            Intent(Intent.ACTION_SEND_MULTIPLE).setType("*/*").putParcelableArrayListExtra(Intent.EXTRA_STREAM, ArrayList(uris))
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                .apply { clipData = ClipData.newRawUri("", uris[0]).apply { addItem(ClipData.Item(uris[1])) } },
        )
        val items = inboxDao.observeAll().first()
        // The earlier text plus the PNG as an image and the note as a file, all under the picked
        // client.
        assertEquals(setOf("text", "image", "file"), items.map { it.msgType }.toSet())
        assertEquals(setOf(clientId), items.map { it.clientId }.toSet())
        assertEquals("客厅要刷成米白色", items.single { it.msgType == "text" }.rawText)
        assertEquals("瓷砖 20 箱", File(items.single { it.msgType == "file" }.mediaPath!!).readText())

        // A file of the app's own FileProvider is refused: the screen says so and closes.
        val own = Uri.parse("content://${app.packageName}.fileprovider/exports/x.pdf")
        app.grantUriPermission(app.packageName, own, Intent.FLAG_GRANT_READ_URI_PERMISSION)
        share(
            Intent(Intent.ACTION_SEND).setType("application/pdf").putExtra(Intent.EXTRA_STREAM, own)
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION).apply { clipData = ClipData.newRawUri("", own) },
        ) { it.isFinishing }
        assertEquals("不能导入应用内部文件", ShadowToast.getTextOfLatestToast())
        // Still three rows, so the refused file added nothing.
        assertEquals(3, inboxDao.observeAll().first().size)
    }
}
