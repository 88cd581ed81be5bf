/*
 * Drives the real ChatScreen through Compose UI tests under Robolectric, backed by the app's Koin
 * modules and a RelayStandIn HTTP relay. The koin rule wraps the compose rule, so the graph exists
 * before any composition and outlives it. Most tests follow the same order: call configureRelay,
 * seed Room rows or services through koin, set content, then poll the semantics tree with
 * waitUntil. Results are checked on screen and against the DAOs, the relay's counters, the
 * clipboard, started intents and files on disk. A few tests answer host services (photo picker,
 * microphone, media player) directly inside the test.
 */
package com.quatadex.agent.ui.chat

import android.app.Application
import android.Manifest
import android.net.Uri
import android.content.Intent
import com.quatadex.agent.core.storage.DataPaths
import android.content.ClipboardManager
import com.quatadex.agent.tools.builtin.SketchResultDisplay
import com.quatadex.agent.tools.builtin.SketchToolCodec
import com.quatadex.agent.ui.components.TEST_TAG_BTN_COPY_REPLY_OPTION_PREFIX
import androidx.activity.compose.LocalActivityResultRegistryOwner
import androidx.activity.result.ActivityResultRegistry
import androidx.activity.result.ActivityResultRegistryOwner
import androidx.activity.result.contract.ActivityResultContract
import androidx.core.app.ActivityOptionsCompat
import androidx.test.core.app.ApplicationProvider
import androidx.compose.ui.test.assertTextContains
import java.awt.image.BufferedImage
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import javax.imageio.ImageIO
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.swipeDown
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToIndex
import androidx.compose.ui.test.performTextInput
import com.quatadex.agent.app.di.chatModule
import com.quatadex.agent.app.di.compactionModule
import com.quatadex.agent.app.di.dataModule
import com.quatadex.agent.app.di.kbModule
import com.quatadex.agent.app.di.llmModule
import com.quatadex.agent.app.di.logModule
import com.quatadex.agent.app.di.memoryModule
import com.quatadex.agent.chat.ChatService
import com.quatadex.agent.core.CoreKoinRule
import com.quatadex.agent.core.settings.RelayRoutingConfig
import com.quatadex.agent.core.settings.SettingsRepository
import com.quatadex.agent.data.db.dao.ClientDao
import com.quatadex.agent.data.db.dao.FactConflictDao
import com.quatadex.agent.data.db.dao.ClientFactDao
import com.quatadex.agent.data.db.entity.ClientFactEntity
import com.quatadex.agent.data.db.entity.FactConflictEntity
import com.quatadex.agent.kb.KbRepository
import com.quatadex.agent.kb.Workspace
import com.quatadex.agent.tools.ToolContext
import com.quatadex.agent.ui.components.TEST_TAG_BANNER_MISSED_MEMORY_SAVE
import com.quatadex.agent.ui.components.TEST_TAG_BTN_DISMISS_MISSED_MEMORY
import com.quatadex.agent.data.db.dao.MessageDao
import com.quatadex.agent.data.db.entity.MessageEntity
import com.quatadex.agent.data.search.MessageSearchRepository
import com.quatadex.agent.tools.Tool
import com.quatadex.agent.tools.ToolExecutor
import com.quatadex.agent.tools.ToolRegistry
import com.quatadex.agent.ui.chat.voice.AndroidAudioRecorderController
import com.quatadex.agent.ui.chat.voice.AndroidTtsPlaybackController
import com.quatadex.agent.ui.chat.voice.AudioRecorderController
import com.quatadex.agent.ui.chat.voice.TtsPlaybackController
import com.quatadex.agent.ui.drawer.TEST_TAG_BTN_CONFIRM_CREATE_CLIENT
import com.quatadex.agent.ui.drawer.TEST_TAG_DIALOG_CREATE_CLIENT
import com.quatadex.agent.ui.drawer.TEST_TAG_DRAWER_BATCH_IMPORT
import com.quatadex.agent.ui.drawer.TEST_TAG_DRAWER_CREATE_CLIENT
import com.quatadex.agent.ui.drawer.TEST_TAG_DRAWER_GLOBAL
import com.quatadex.agent.ui.drawer.TEST_TAG_DRAWER_INBOX_BAR
import com.quatadex.agent.ui.drawer.TEST_TAG_DRAWER_SEARCH
import com.quatadex.agent.ui.drawer.TEST_TAG_DRAWER_SETTINGS
import com.quatadex.agent.ui.drawer.TEST_TAG_DRAWER_SKETCH_STUDIO
import com.quatadex.agent.ui.drawer.TEST_TAG_INPUT_CLIENT_NAME
import com.quatadex.agent.ui.navigation.LocalNavigateToInbox
import com.quatadex.agent.ui.navigation.LocalNavigateToLocalImport
import com.quatadex.agent.ui.navigation.LocalNavigateToSketchStudio
import com.quatadex.agent.ui.theme.QuataDexTheme
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.isEnabled
import kotlinx.coroutines.runBlocking
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.material3.DrawerValue
import androidx.compose.material3.Text
import androidx.compose.material3.rememberDrawerState
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.platform.LocalContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.launch
import kotlinx.serialization.json.Json
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.koin.android.ext.koin.androidContext
import org.koin.androidx.viewmodel.dsl.viewModel
import org.koin.dsl.module
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import stubs.RelayStandIn

/** The chat screen's jobs: ChatScreen in QuataDexTheme with the app's Koin graph, against the relay stand-in. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class ChatScreenJobsTest {
    /**
     * Accepts only these keys; configureRelay sets one of them for each channel, so an unset or
     * mismatched channel key would not match any entry in this set.
     */
    private val relay = RelayStandIn(acceptedKeys = setOf("key-miner", "key-gpt", "key-qwen", "key-grok", "key-image"))

    // The tool registry as toolsModule builds it, and the chat entries of uiModule (both join the
    // build with their issues), written the same way.
    private val chatUi = module {
        // Gathers every Tool bound in the graph; distinctBy keeps the first tool seen for each
        // name, so a duplicate name cannot enter the registry twice.
        single { ToolRegistry(getAll<Tool>().distinctBy { it.name }) }
        // Lenient, unknown-key-tolerant parsing lets tool arguments with extra fields still
        // decode; encodeDefaults writes default-valued fields into encoded output.
        single { ToolExecutor(registry = get(), json = Json { ignoreUnknownKeys = true; isLenient = true; encodeDefaults = true }) }
        // All seven constructor arguments are resolved by type from the modules listed in the koin
        // rule, so each type must be bound exactly once there.
        single<ChatUiDataSource> { RoomChatUiDataSource(get(), get(), get(), get(), get(), get(), get()) }
        single<AudioRecorderController> { AndroidAudioRecorderController(androidContext(), get(), get(), get(), false) }
        single<TtsPlaybackController> { AndroidTtsPlaybackController(llmClient = get(), dispatchers = get(), logger = get()) }
        // Takes the thread id as a parameter, so a new threadId passed to ChatScreen needs a new
        // ViewModel instance, which the first test relies on when it reopens a thread.
        viewModel { (threadId: Long?) ->
            val messageSearchRepository: MessageSearchRepository = get()
            ChatViewModel(
                chatService = get(), chatUiDataSource = get(), settingsRepository = get(), dispatchers = get(), clock = get(),
                allowMockUiState = false, threadId = threadId,
                historySearchRepository = object : ChatHistorySearchSource {
                    // Adapts MessageSearchRepository to the ChatHistorySearchSource shape the
                    // ViewModel expects by forwarding the same three arguments.
                    override suspend fun search(threadId: Long, query: String, limit: Int) =
                        messageSearchRepository.searchInThread(threadId, query, limit)
                },
                factRepository = get(), memoryExtractor = getOrNull(), quoteFacade = getOrNull(), quoteExportService = getOrNull(),
                kbRepository = get(), llmClient = get(), audioRecorderController = get(), ttsPlaybackController = get(),
                activationManager = get(),
            )
        }
    }

    /**
     * chatUi is listed last and supplies the registry, executor, data source, voice controllers
     * and ViewModel used by the other modules' chat service.
     */
    private val koin = CoreKoinRule(logModule, dataModule, llmModule, kbModule, memoryModule, compactionModule, chatModule, chatUi)
    private val compose = createComposeRule()

    /**
     * The outer rule starts first and finishes last, so Koin is up before setContent runs and is
     * still alive while the compose rule disposes the screen.
     */
    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(koin).around(compose)

    /**
     * Resolved from koin on each access rather than cached, so it always reads the graph of the
     * current test.
     */
    private val chatService get() = koin.get<ChatService>()
    private val messageDao get() = koin.get<MessageDao>()

    /**
     * Points relay routing at the relay's own base URL and gives each channel a key from
     * acceptedKeys; without it the screen opens the activation dialog instead, as the first-launch
     * test shows.
     */
    private fun configureRelay() = runBlocking {
        val settings = koin.get<SettingsRepository>()
        settings.update { it.copy(relayRouting = RelayRoutingConfig(hosts = listOf(relay.baseUrl))) }
        mapOf("miner" to "key-miner", "gpt_pro" to "key-gpt", "qwen" to "key-qwen", "grok" to "key-grok", "gpt_image" to "key-image")
            .forEach(settings::setChannelApiKey)
    }

    @After
    fun tearDown() = relay.close()

    /**
     * Substring match, so a reply such as "收到：X" still counts when it carries more text; the
     * default wait is 60 s because replies stream through the relay.
     */
    private fun waitForText(text: String, timeoutMs: Long = 60_000) = compose.waitUntil(timeoutMs) {
        compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()
    }

    /** What is typed before the screen has opened its thread belongs to no thread: history search opens with it. */
    private fun waitForThread() = compose.waitUntil(60_000) {
        // The search button is only counted when it is enabled, and this test treats that as the
        // sign that the thread has been opened.
        compose.onAllNodes(hasContentDescription("搜索聊天记录") and isEnabled()).fetchSemanticsNodes().isNotEmpty()
    }

    /**
     * Waits for the thread and then for the send button, so the typed text lands in an opened
     * thread's draft rather than in none.
     */
    private fun send(text: String) {
        waitForThread()
        compose.waitUntil(60_000) { compose.onAllNodesWithContentDescription("发送消息").fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithTag("chat_input").performTextInput(text)
        compose.onNodeWithContentDescription("发送消息").performClick()
    }

    /**
     * Reads at most 100 rows using Long.MAX_VALUE as the bound, then keeps only completed
     * assistant rows; error or streaming rows are dropped.
     */
    private fun assistantRows(threadId: Long) = runBlocking { messageDao.listPageDesc(threadId, Long.MAX_VALUE, 100) }
        .filter { it.role == "assistant" && it.status == "complete" }

    /**
     * Covers sending in the global thread, switching to a client thread, and reopening the global
     * thread with its stored reply.
     */
    @Test
    fun converseInGlobalAndClientThreadsAndReopen() {
        configureRelay()
        // Held in Compose state, so assigning it later recomposes ChatScreen with the new thread
        // instead of calling setContent again.
        var threadId by mutableStateOf<Long?>(null)
        compose.setContent { QuataDexTheme { ChatScreen(threadId = threadId) } }
        compose.waitUntil(5_000) { compose.onAllNodesWithText("全局装修助手").fetchSemanticsNodes().isNotEmpty() }
        // With an empty draft the send button is present but disabled.
        compose.onNodeWithContentDescription("发送消息").assertIsNotEnabled()

        send("客厅刷墙多少钱")
        waitForText("收到：客厅刷墙多少钱")

        val global = runBlocking { chatService.getOrCreateGlobalThread() }
        // Creates a client with its own thread; only the thread is used here.
        val (_, clientThread) = runBlocking { chatService.createClient("张总", "万科城") }
        threadId = clientThread.id
        waitForText("张总 · 万科城")
        send("卫生间防水怎么做")
        waitForText("收到：卫生间防水怎么做")
        // Zero matches proves the client thread does not show the global thread's reply.
        assertEquals(0, compose.onAllNodesWithText("收到：客厅刷墙多少钱", substring = true).fetchSemanticsNodes().size)

        // Reopening the global thread (a new ViewModel) shows the stored reply.
        threadId = global.id
        waitForText("收到：客厅刷墙多少钱")
        // Exactly one completed assistant row shows that reopening reused the stored reply instead
        // of generating another one.
        assertEquals(1, assistantRows(global.id).size)
    }

    /**
     * Seeds history, then checks regenerate, stop mid-stream and paging back to the oldest
     * message.
     */
    @Test
    fun stopRegenerateAndLoadOlderMessages() {
        configureRelay()
        val global = runBlocking { chatService.getOrCreateGlobalThread() }
        // Forty rows alternate user (odd i) and assistant (even i); row 40 is an assistant row
        // with status error, which should render as an interrupted reply; createdAt = i keeps
        // their order.
        runBlocking {
            (1..40).forEach { i ->
                messageDao.insert(MessageEntity(threadId = global.id, role = if (i % 2 == 1) "user" else "assistant", content = "旧消息$i", status = if (i == 40) "error" else "complete", createdAt = i.toLong()))
            }
        }
        compose.setContent { QuataDexTheme { ChatScreen() } }
        waitForText("旧消息")
        // Scrolls to the newest seeded row, where the error marker for row 40 appears.
        compose.onNodeWithTag("chat_list").performScrollToNode(hasText("旧消息40"))
        waitForText("回复中断")
        send("你好")
        waitForText("收到：你好")
        // Highest id among completed assistant rows before regenerating; a new reply row must get
        // a higher id.
        val first = assistantRows(global.id).maxOf { it.id }
        compose.waitUntil(15_000) { compose.onAllNodesWithContentDescription("重新生成").fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithContentDescription("重新生成").performScrollTo().performClick()
        // Regenerate counts as done once a completed assistant row with a new highest id exists.
        compose.waitUntil(15_000) { assistantRows(global.id).maxOf { it.id } != first }
        assertNotEquals(first, assistantRows(global.id).maxOf { it.id })

        // Slowing each streamed chunk to 300 ms leaves the reply running long enough to press stop
        // mid-stream.
        relay.chunkDelayMs = 300
        send("讲讲装修流程")
        compose.waitUntil(10_000) { compose.onAllNodesWithText("讲讲装修流程").fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithContentDescription("停止生成").performClick()
        // The relay counts streams whose client went away, so a value above zero shows stop
        // cancelled the HTTP request and did not only hide the text.
        compose.waitUntil(10_000) { relay.abortedStreams.get() > 0 }
        // The partial reply text must not remain on screen after the stop.
        compose.waitUntil(10_000) { compose.onAllNodesWithText("收到：讲讲装修流程", substring = true).fetchSemanticsNodes().isEmpty() }
        assertTrue(relay.abortedStreams.get() > 0)
        waitForText("已停止生成")

        // Swiping back to the top loads the older page.
        compose.waitUntil(30_000) {
            compose.onNodeWithTag("chat_list").performTouchInput { swipeDown() }
            compose.onAllNodes(hasText("旧消息1")).fetchSemanticsNodes().isNotEmpty()
        }
    }

    /**
     * Searches history for a term that only an old row holds and checks that picking the hit
     * scrolls it into view.
     */
    @Test
    fun searchHistoryFindsAnOlderHitAndClosesOnIt() {
        configureRelay()
        val global = runBlocking { chatService.getOrCreateGlobalThread() }
        // Row 3 is the only one that contains the search term; the other 39 rows and the later row
        // 41 do not.
        runBlocking {
            (1..40).forEach { i -> messageDao.insert(MessageEntity(threadId = global.id, role = if (i % 2 == 1) "user" else "assistant", content = if (i == 3) "瓷砖美缝怎么做" else "记录$i 号", createdAt = i.toLong())) }
            messageDao.insert(MessageEntity(threadId = global.id, role = "user", content = "阳台铺防腐木", createdAt = 41))
            // Rebuilds the search indexes after rows were inserted straight through the DAO,
            // before the screen searches them.
            koin.get<MessageSearchRepository>().rebuildAllIndexes()
        }
        compose.setContent { QuataDexTheme { ChatScreen() } }
        waitForText("阳台铺防腐木")
        // Waits until the newest row has been composed before opening search.
        compose.waitUntil(5_000) { compose.onAllNodesWithTag("chat_message_41").fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithContentDescription("搜索聊天记录").performClick()
        compose.onNodeWithTag("history_search_input").performTextInput("美缝")
        compose.onNodeWithContentDescription("搜索").performClick()
        compose.waitUntil(10_000) { compose.onAllNodesWithTag("history_hit_3").fetchSemanticsNodes().isNotEmpty() }
        // Picking a hit should close the search panel, which the next wait checks.
        compose.onNodeWithTag("history_hit_3").performClick()
        compose.waitUntil(10_000) { compose.onAllNodesWithTag("history_search_input").fetchSemanticsNodes().isEmpty() }
        // The jump loads the older page and scrolls the hit into view.
        compose.waitUntil(10_000) { runCatching { compose.onNodeWithTag("chat_message_3").assertIsDisplayed() }.isSuccess }
    }

    /**
     * Drives ChatScreenUiEventCollector alone with a plain 200-item list to check that a cancelled
     * scroll does not stop later events from being handled.
     */
    @Test
    fun anInterruptedScrollToTheLatestLeavesLaterEventsHandled() {
        val listState = LazyListState()
        val pending = mutableStateOf<Long?>(null)
        // The buffer lets tryEmit succeed without suspending once a collector is attached.
        val events = MutableSharedFlow<ChatUiEvent>(extraBufferCapacity = 4)
        // Two hundred messages with ids 1 to 200 give the collector a long list to scroll through.
        val state = mutableStateOf(ChatUiState(messages = (1L..200L).map { ChatMessageItem(it, "user", "消息$it", "complete", it) }))
        lateinit var scope: CoroutineScope
        compose.setContent {
            scope = rememberCoroutineScope()
            val collector = ChatScreenUiEventCollector(LocalContext.current, scope, rememberDrawerState(DrawerValue.Closed), listState, state, pending)
            LaunchedEffect(Unit) { events.collect(collector) }
            LazyColumn(state = listState) { items(200) { Text("消息$it") } }
        }
        // With no subscriber a SharedFlow without replay drops emitted values, so the test waits
        // until the LaunchedEffect is collecting.
        compose.waitUntil(5_000) { events.subscriptionCount.value > 0 }
        events.tryEmit(ChatUiEvent.ScrollToLatest)
        // Waits until the scroll-to-latest animation is actually running before interrupting it.
        compose.waitUntil(5_000) { listState.isScrollInProgress }
        // Following a streaming reply scrolls too, which interrupts the animation.
        compose.runOnUiThread { scope.launch { listState.scrollToItem(0) } }
        // If the cancelled animation had ended the collector, this event would never set pending
        // to 7.
        events.tryEmit(ChatUiEvent.ScrollToMessage(7))
        compose.waitUntil(5_000) { pending.value == 7L }
    }

    /**
     * Exercises the drawer: create-client validation, search filtering, status change by long
     * press, switching threads and each navigation entry.
     */
    @Test
    @Config(qualifiers = "h900dp")
    fun drawerSwitchesSearchesCreatesClientsChangesStatusAndOpensScreens() {
        configureRelay()
        // Records each navigation callback in the order it fires, for the final assert.
        val opened = mutableListOf<String>()
        val (li, _) = runBlocking { chatService.createClient("李姐", "碧桂园") }
        compose.setContent {
            QuataDexTheme {
                CompositionLocalProvider(
                    LocalNavigateToInbox provides { opened += "inbox" },
                    LocalNavigateToLocalImport provides { opened += "import" },
                    LocalNavigateToSketchStudio provides { _, _ -> opened += "sketch" },
                ) { ChatScreen(onNavigateToAdmin = { opened += "settings" }) }
            }
        }
        // Matches tags made only of "drawer_client_" and digits; Regex.matches needs the whole
        // tag, so drawer_client_status_* tags are not counted.
        val clientRow = SemanticsMatcher("client row") { it.config.getOrElseNullable(SemanticsProperties.TestTag) { null }?.matches(Regex("drawer_client_\\d+")) == true }
        // Opens the drawer and waits for idle so the drawer items exist before they are tapped.
        val openDrawer = { compose.onNodeWithContentDescription("打开客户列表").performClick(); compose.waitForIdle() }
        openDrawer()
        compose.onNodeWithTag(TEST_TAG_DRAWER_CREATE_CLIENT).performClick()
        // Confirming with an empty name must show the fill-in hint rather than create a client.
        compose.onNodeWithTag(TEST_TAG_BTN_CONFIRM_CREATE_CLIENT).performClick()
        waitForText("请填写客户称呼")
        compose.onNodeWithTag(TEST_TAG_INPUT_CLIENT_NAME).performTextInput("王工")
        compose.onNodeWithTag(TEST_TAG_BTN_CONFIRM_CREATE_CLIENT).performClick()
        // Done once the new client shows up and the create dialog has closed.
        compose.waitUntil(5_000) { compose.onAllNodesWithText("王工").fetchSemanticsNodes().isNotEmpty() && compose.onAllNodesWithTag(TEST_TAG_DIALOG_CREATE_CLIENT).fetchSemanticsNodes().isEmpty() }

        openDrawer()
        compose.onNodeWithTag(TEST_TAG_DRAWER_SEARCH).performTextInput("碧桂园")
        // Searching by project name must leave exactly one client row, the one created before the
        // screen opened.
        compose.waitUntil(5_000) { compose.onAllNodes(clientRow).fetchSemanticsNodes().map { it.config[SemanticsProperties.TestTag] } == listOf("drawer_client_${li.id}") }
        compose.onNodeWithTag("drawer_client_${li.id}").performTouchInput { longClick() }
        compose.onNodeWithTag("drawer_client_status_${li.id}_in_progress").performClick()
        // Checks the status change in the database, not only on screen.
        compose.waitUntil(5_000) { runBlocking { koin.get<ClientDao>().getById(li.id)?.status } == "in_progress" }
        compose.onNodeWithTag("drawer_client_${li.id}").performClick()
        waitForText("李姐 · 碧桂园")

        openDrawer()
        compose.onNodeWithTag(TEST_TAG_DRAWER_GLOBAL).performClick()
        waitForText("全局装修助手")
        // Each entry closes the drawer by navigating, so the drawer is reopened before every tap;
        // the list order sets the order expected in opened.
        listOf(TEST_TAG_DRAWER_INBOX_BAR, TEST_TAG_DRAWER_BATCH_IMPORT, TEST_TAG_DRAWER_SKETCH_STUDIO, TEST_TAG_DRAWER_SETTINGS).forEach {
            openDrawer()
            compose.onNodeWithTag(it).performClick()
        }
        assertEquals(listOf("inbox", "import", "sketch", "settings"), opened)
    }

    /**
     * Without configureRelay no relay is set up, and the screen prompts for activation on launch.
     */
    @Test
    fun firstLaunchWithoutRelayOpensActivationDialogThatCanBeDismissed() {
        compose.setContent { QuataDexTheme { ChatScreen() } }
        waitForText("稍后再说")
        compose.onNodeWithText("稍后再说").performClick()
        compose.waitUntil(5_000) { compose.onAllNodesWithText("稍后再说").fetchSemanticsNodes().isEmpty() }
        compose.onNodeWithContentDescription("打开客户列表").assertIsDisplayed()
    }

    /**
     * Attaches a photo from the picker and checks that the relay's reply reports one image.
     */
    @Test
    fun attachedImageIsSentAsAVisionPart() {
        configureRelay()
        // An 8x8 RGB PNG written to the cache directory.
        val image = File(context.cacheDir, "site.png").also { ImageIO.write(BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "png", it) }
        // The photo picker is the host's: its result is answered with the file the test made.
        val picker = object : ActivityResultRegistryOwner {
            override val activityResultRegistry = object : ActivityResultRegistry() {
                // Answers each launch at once with a one-element Uri list for the made file,
                // whatever contract or input is passed.
                override fun <I, O> onLaunch(requestCode: Int, contract: ActivityResultContract<I, O>, input: I, options: ActivityOptionsCompat?) {
                    dispatchResult(requestCode, listOf(Uri.fromFile(image)))
                }
            }
        }
        compose.setContent { QuataDexTheme { CompositionLocalProvider(LocalActivityResultRegistryOwner provides picker) { ChatScreen() } } }
        compose.onNodeWithContentDescription("添加图片或画图").performClick()
        compose.onNodeWithText("选照片").performClick()
        compose.waitUntil(5_000) { compose.onAllNodesWithContentDescription("移除图片").fetchSemanticsNodes().isNotEmpty() }
        send("看看这面墙")
        waitForText("看到 1 张图片")
    }

    /**
     * Holds the voice button, feeds a known recording and checks that the transcript ends up in
     * the draft.
     */
    @Test
    fun holdToTalkPutsTheTranscriptIntoTheDraft() {
        configureRelay()
        // Grants the microphone permission up front so no permission prompt appears.
        shadowOf(context as Application).grantPermissions(Manifest.permission.RECORD_AUDIO)
        compose.setContent { QuataDexTheme { ChatScreen() } }
        waitForThread()
        compose.onNodeWithTag("chat_voice_button").performTouchInput { down(center) }
        val dir = File(context.cacheDir, "voice_input")
        // The press creates the recording file in voice_input; the test waits for it before
        // overwriting it.
        compose.waitUntil(5_000) { dir.listFiles()?.isNotEmpty() == true }
        // The microphone is the host's: Robolectric's MediaRecorder writes nothing, so the test writes 1 s of 16 kHz sound.
        dir.listFiles()!!.single().writeBytes(wav(seconds = 1))
        // Keeps the press held for about one second before releasing.
        Thread.sleep(1_000)
        compose.onNodeWithTag("chat_voice_button").performTouchInput { up() }
        waitForText("1.0 秒音频")
        // The transcript must be in the input field itself, not only somewhere on screen.
        compose.onNodeWithTag("chat_input").assertTextContains("1.0 秒音频", substring = true)
    }

    /**
     * Checks reading aloud started from a button, stopping it, and automatic reading after the
     * setting is turned on.
     */
    @Test
    fun readsRepliesAloudByHandAndAutomatically() {
        configureRelay()
        // The device's media engine is the host's: every data source plays for 60 s.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(60_000, 0) }
        compose.setContent { QuataDexTheme { ChatScreen() } }
        send("客厅刷墙多少钱")
        // The read-aloud button only appears once a reply has arrived.
        compose.waitUntil(60_000) { compose.onAllNodesWithContentDescription("朗读").fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithContentDescription("朗读").performScrollTo().performClick()
        compose.waitUntil(10_000) { compose.onAllNodesWithContentDescription("停止朗读").fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithContentDescription("停止朗读").performClick()
        compose.waitUntil(5_000) { compose.onAllNodesWithContentDescription("停止朗读").fetchSemanticsNodes().isEmpty() }

        // With auto-read on, the next reply should start playback without a tap, shown by the stop
        // button.
        runBlocking { koin.get<SettingsRepository>().setAutoReadAloudEnabled(true) }
        send("卧室贴墙纸")
        waitForText("收到：卧室贴墙纸")
        compose.waitUntil(10_000) { compose.onAllNodesWithContentDescription("停止朗读").fetchSemanticsNodes().isNotEmpty() }
    }

    /**
     * Resolves a fact conflict, dismisses the missed-save banner, and answers two shared
     * knowledge-base write proposals.
     */
    @Test
    fun factConflictMissedSaveBannerAndSharedWriteAreResolvedInChat() {
        configureRelay()
        val (client, thread) = runBlocking { chatService.createClient("张总") }
        runBlocking {
            // A user-confirmed stored value and a different agent-inferred proposal for the same
            // key make a conflict for the screen to show.
            koin.get<ClientFactDao>().upsert(ClientFactEntity(clientId = client.id, factKey = "area_living", valueText = "30", unit = "平米", confidence = "user_confirmed", updatedAt = 1))
            koin.get<FactConflictDao>().insert(FactConflictEntity(clientId = client.id, factKey = "area_living", proposedValue = "35平米", confidence = "agent_inferred", createdAt = 2))
        }
        compose.setContent { QuataDexTheme { ChatScreen(threadId = thread.id) } }
        waitForText("用新值覆盖")
        compose.onNodeWithText("用新值覆盖").performScrollTo().performClick()
        compose.waitUntil(5_000) { compose.onAllNodesWithText("用新值覆盖").fetchSemanticsNodes().isEmpty() }

        // The relay's reply to this text claims the fact was remembered, and the missed-save
        // banner should appear for it.
        send("请回复：已为您记住")
        compose.waitUntil(15_000) { compose.onAllNodesWithTag(TEST_TAG_BANNER_MISSED_MEMORY_SAVE).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithTag(TEST_TAG_BTN_DISMISS_MISSED_MEMORY).performScrollTo().performClick()
        compose.waitUntil(5_000) { compose.onAllNodesWithTag(TEST_TAG_BANNER_MISSED_MEMORY_SAVE).fetchSemanticsNodes().isEmpty() }

        val global = runBlocking { chatService.getOrCreateGlobalThread() }
        val kb = koin.get<KbRepository>()
        val root = koin.get<Workspace>().ensureInitialized()
        // A global-thread context, so proposeWrite targets the shared library and needs
        // confirmation in the chat.
        val shared = ToolContext(threadId = global.id, clientId = null, isGlobalThread = true, turnMessageId = 1)
        // The first proposal is cancelled and the second confirmed; each waits until the pending
        // write has cleared before the next one.
        listOf("取消" to "03_装修知识与工艺/不要.md", "确认写入" to "03_装修知识与工艺/防水.md").forEach { (button, path) ->
            runBlocking { kb.proposeWrite(path, "# 防水\n\n卫生间防水一米八。", shared) }
            waitForText("确认写入共享资料库")
            compose.onNodeWithText(button).performClick()
            compose.waitUntil(5_000) { kb.pendingSharedWrite.value == null }
        }
        // Only the confirmed path is written to disk; the cancelled one must not exist.
        compose.waitUntil(5_000) { File(root, "03_装修知识与工艺/防水.md").exists() }
        assertTrue(!File(root, "03_装修知识与工艺/不要.md").exists())
    }

    /**
     * Seeds a turn with two tool calls and checks the reply-option copy button and the sketch
     * card's share and full-screen actions.
     */
    @Test
    fun replyOptionIsCopiedAndSketchCardOpensFullScreen() {
        configureRelay()
        val thread = runBlocking { chatService.getOrCreateGlobalThread() }.id
        // Where the sketch tool saves its image.
        val sketch = File(koin.get<DataPaths>().exportsDir.apply { mkdirs() }, "sketch.png").also { ImageIO.write(BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "png", it) }
        // Two tool calls, c1 and c2; each tool row below links to one of them through toolCallId.
        val calls = """[{"id":"c1","name":"present_reply_options","arguments":"{\"options\":[{\"label\":\"稳妥\",\"text\":\"张总，这个价格包含主材\"}]}"},{"id":"c2","name":"generate_sketch","arguments":"{}"}]"""
        // Rows are in one turn's order: user, assistant with tool calls, one result per call, then
        // the final assistant text.
        runBlocking {
            listOf(
                MessageEntity(threadId = thread, role = "user", content = "客户嫌贵，怎么回", createdAt = 1),
                MessageEntity(threadId = thread, role = "assistant", content = "", toolCallsJson = calls, createdAt = 2),
                MessageEntity(threadId = thread, role = "tool", toolCallId = "c1", content = "已展示", createdAt = 3),
                MessageEntity(threadId = thread, role = "tool", toolCallId = "c2", content = SketchToolCodec.encode(SketchResultDisplay(title = "客厅意向图", prompt = "北欧风客厅", filePath = sketch.path, fileName = sketch.name)), createdAt = 4),
                MessageEntity(threadId = thread, role = "assistant", content = "给您一个回复思路", createdAt = 5),
            ).forEach { messageDao.insert(it) }
        }
        compose.setContent { QuataDexTheme { ChatScreen() } }
        waitForText("给您一个回复思路")
        compose.onNodeWithTag("${TEST_TAG_BTN_COPY_REPLY_OPTION_PREFIX}0").performScrollTo().performClick()
        // Option index 0 copies its text to the system clipboard.
        assertEquals("张总，这个价格包含主材", context.getSystemService(ClipboardManager::class.java)!!.primaryClip!!.getItemAt(0).text)
        // Both share buttons hand the image file itself to WeChat.
        val sharedImage = { shadowOf(context).nextStartedActivity?.takeIf { it.action == Intent.ACTION_SEND }?.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)?.scheme }
        compose.onNodeWithText("发到微信").performScrollTo().performClick()
        // The shared Uri must use the content scheme, not a raw file path.
        assertEquals("content", sharedImage())
        compose.onNodeWithText("放大看").performScrollTo().performClick()
        waitForText("分享到微信")
        compose.onNodeWithText("分享到微信").performClick()
        assertEquals("content", sharedImage())
    }

    private val context get() = ApplicationProvider.getApplicationContext<Application>()

    /**
     * Builds a 16-bit mono PCM WAV at 16 kHz in little-endian order, with a 44-byte header and
     * silent data.
     */
    private fun wav(seconds: Int): ByteArray {
        // Two bytes per sample at 16,000 samples a second: seconds = 1 gives 32,000 data bytes and
        // a 32,044-byte buffer.
        val data = 16_000 * 2 * seconds
        return ByteBuffer.allocate(44 + data).order(ByteOrder.LITTLE_ENDIAN).apply {
            // RIFF size is the file length minus 8, so 36 + 32,000 = 32,036; 16 is the fmt chunk
            // size, then format 1 (PCM) and 1 channel.
            put("RIFF".toByteArray()); putInt(36 + data); put("WAVEfmt ".toByteArray()); putInt(16); putShort(1); putShort(1)
            // Byte rate 32,000 = 16,000 × 2 and block align 2 bytes per frame at 16 bits; the data
            // chunk length comes last.
            putInt(16_000); putInt(32_000); putShort(2); putShort(16); put("data".toByteArray()); putInt(data)
        }.array()
    }
}
