/*
 * Runs the sketch studio screen under Robolectric with the app's Koin modules plus a local module
 * that wires the sketch history store, SketchStudioService, client source, recorder and view
 * model. The relay is a RelayStandIn that accepts two keys. RuleChain starts Koin before the
 * Compose rule. setUp then points relay routing at the RelayStandIn and stores channel keys before
 * any test opens the screen. Each test drives the screen by test tags and text, and judges the
 * outcome from SketchStudioService.history, the message and attachment DAOs, or the error text. A
 * hand-moved clock lets the voice test control elapsed time.
 */
package com.quatadex.agent.ui.sketch

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.net.Uri
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.assert
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import com.quatadex.agent.app.di.appScopeQualifier
import com.quatadex.agent.app.di.chatModule
import com.quatadex.agent.app.di.compactionModule
import com.quatadex.agent.app.di.kbModule
import com.quatadex.agent.app.di.memoryModule
import com.quatadex.agent.app.di.toolsModule
import com.quatadex.agent.app.di.dataModule
import com.quatadex.agent.app.di.llmModule
import com.quatadex.agent.app.di.logModule
import com.quatadex.agent.chat.ChatService
import com.quatadex.agent.core.CoreKoinRule
import com.quatadex.agent.core.common.Clock
import com.quatadex.agent.core.settings.RelayTimeoutsConfig
import com.quatadex.agent.core.settings.SettingsRepository
import com.quatadex.agent.core.storage.DataPaths
import com.quatadex.agent.data.db.dao.AttachmentDao
import com.quatadex.agent.data.db.dao.MessageDao
import com.quatadex.agent.sketch.SketchHistoryStore
import com.quatadex.agent.sketch.SketchStudioService
import com.quatadex.agent.ui.chat.voice.AndroidAudioRecorderController
import com.quatadex.agent.ui.chat.voice.AudioRecorderController
import com.quatadex.agent.ui.theme.QuataDexTheme
import java.awt.image.BufferedImage
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import javax.imageio.ImageIO
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.koin.android.ext.koin.androidContext
import org.koin.core.module.dsl.viewModel
import org.koin.dsl.module
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import stubs.RelayStandIn

/** Job 42 on the real SketchStudioScreen, with the app's Koin modules, against the relay stand-in. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class SketchStudioJobTest {
    /**
     * Only these two keys pass; setUp gives every channel one of them, and
     * aFailedGenerationShowsItsError swaps in a key outside this set to get an HTTP 401.
     */
    private val relay = RelayStandIn(acceptedKeys = setOf("key-miner", "key-image"))
    /**
     * The Clock below reads this field on each call, so adding to it moves the app's time forward
     * without waiting.
     */
    private var now = 1_750_000_000_000L

    private val koin = CoreKoinRule(
        logModule, dataModule, llmModule, chatModule, compactionModule, memoryModule, kbModule, toolsModule,
        module {
            // The lambda captures the property rather than its value, which is what lets the voice
            // test advance time.
            single<Clock> { Clock { now } }
            // uiModule isn't in the build yet: its sketch entries.
            single { SketchHistoryStore(File(get<DataPaths>().ensureDirectories().exportsDir, "sketch_history.json")) }
            single {
                SketchStudioService(
                    appScope = get(appScopeQualifier), llmClient = get(), dataPaths = get(),
                    settingsRepository = get(), historyStore = get(), dispatchers = get(), clock = get(),
                )
            }
            single<SketchStudioClientSource> { RoomSketchStudioClientSource(clientDao = get()) }
            single<AudioRecorderController> { AndroidAudioRecorderController(androidContext(), get(), get(), get()) }
            // initialClientId and returnThreadId arrive as parameters when the view model is
            // created, so one module entry serves every screen opening.
            viewModel { (initialClientId: Long?, returnThreadId: Long?) ->
                SketchStudioViewModel(
                    service = get(), chatService = get(), llmClient = get(), audioRecorderController = get(),
                    dataPaths = get(), clientSource = get(), initialClientId = initialClientId,
                    returnThreadId = returnThreadId, dispatchers = get(),
                )
            }
        },
    )
    /**
     * A real ComponentActivity is needed for its cacheDir and for Robolectric's shadow that
     * captures the photo picker's started activity.
     */
    private val compose = createAndroidComposeRule<ComponentActivity>()

    /**
     * Koin is the outer rule, so its modules are loaded before the Compose activity starts and
     * stay loaded until it is torn down.
     */
    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(koin).around(compose)

    /**
     * Both getters resolve again on every read, so history always gives the service's latest list
     * rather than a snapshot.
     */
    private val chat get() = koin.get<ChatService>()
    private val history get() = koin.get<SketchStudioService>().history.value
    /**
     * Filled in by onNavigateToChat with the thread id the screen navigates to; it stays null
     * until then.
     */
    private var openedThread: Long? = null

    @Before
    fun setUp() = runBlocking {
        val settings = koin.get<SettingsRepository>()
        settings.update {
            // Sends every relay call to the RelayStandIn's address only, and polls image jobs
            // every 200 ms so a generation finishes inside the test's waits.
            it.copy(relayRouting = it.relayRouting.copy(hosts = listOf(relay.baseUrl), timeouts = RelayTimeoutsConfig(imagePollIntervalMs = 200)))
        }
        settings.setChannelApiKey("miner", "key-miner")
        settings.setChannelApiKey("gpt_image", "key-image")
        // qwen shares the image key, which is also in the accepted set.
        settings.setChannelApiKey("qwen", "key-image")
    }

    @After
    fun tearDown() = relay.close()

    /**
     * returnThreadId is always null here; the send test checks navigation through onNavigateToChat
     * instead.
     */
    private fun open(clientId: Long?) = compose.setContent {
        QuataDexTheme { SketchStudioScreen(onBack = {}, initialClientId = clientId, returnThreadId = null, onNavigateToChat = { openedThread = it }) }
    }

    /**
     * The prompt field may sit below the fold, so it is scrolled into view before text is typed.
     */
    private fun type(text: String) = compose.onNodeWithTag("input_sketch_prompt").performScrollTo().performTextInput(text)

    // The screen's state joins the Room client list, whose first result comes from a background thread
    // that waitForIdle doesn't track.
    private fun awaitGenerateEnabled() =
        compose.waitUntil(10_000) { compose.onAllNodes(hasTestTag("btn_sketch_generate") and isEnabled()).fetchSemanticsNodes().isNotEmpty() }

    /**
     * Shared by the success and failure tests: the wait ends on whichever comes first, a new
     * history record or the error text, up to 20 s. waitForIdle then lets the screen recompose
     * before assertions.
     */
    private fun generate() {
        awaitGenerateEnabled()
        compose.onNodeWithTag("btn_sketch_generate").performScrollTo().performClick()
        compose.waitUntil(20_000) { history.isNotEmpty() || compose.onAllNodes(hasTestTag("text_sketch_error")).fetchSemanticsNodes().isNotEmpty() }
        compose.waitForIdle()
    }

    @Test
    fun describeByTypingAndVoiceGenerateAndSendToTheClientsChat() {
        // createClient gives a pair; only the client is used.
        val (client, _) = runBlocking { chat.createClient("王女士", community = "阳光花园") }
        open(client.id)
        type("客厅做双眼皮吊顶")

        // Hold to talk: the microphone (the host's) writes a 1.5 s WAV into the file the recorder made.
        compose.onNodeWithTag("btn_sketch_voice").performScrollTo().performTouchInput { down(center) }
        // This hint appears once recording has begun, which is when the recorder has created its
        // output file.
        compose.waitUntil(5_000) { compose.onAllNodes(hasText("松开结束，上滑取消")).fetchSemanticsNodes().isNotEmpty() }
        // 48,000 zero bytes of 16-bit mono at 16 kHz: 32,000 bytes a second, so 48,000 / 32,000 =
        // 1.5 s of silence.
        val pcm = ByteArray(16_000 * 3)
        // single() fails the test unless the recorder made exactly one file in voice_input.
        File(compose.activity.cacheDir, "voice_input").listFiles()!!.single().writeBytes(
            ByteBuffer.allocate(44 + pcm.size).order(ByteOrder.LITTLE_ENDIAN).apply {
                // The RIFF size is 36 header bytes after this field plus the data, here 36 +
                // 48,000; the fmt chunk body is 16 bytes.
                put("RIFF".toByteArray()); putInt(36 + pcm.size); put("WAVEfmt ".toByteArray()); putInt(16)
                // PCM format 1, one channel, 16,000 Hz, byte rate 16,000 × 2 = 32,000, block align
                // 2, 16 bits per sample.
                putShort(1); putShort(1); putInt(16_000); putInt(32_000); putShort(2); putShort(16)
                put("data".toByteArray()); putInt(pcm.size); put(pcm)
            }.array(),
        )
        // The app clock also moves 1.5 s before release, matching the WAV's length.
        now += 1_500
        compose.onNodeWithTag("btn_sketch_voice").performTouchInput { up() }
        // The label with the 1.5 s duration shows that the recording was accepted and attached to
        // the prompt.
        compose.waitUntil(10_000) { compose.onAllNodes(hasText("1.5 秒音频", substring = true)).fetchSemanticsNodes().isNotEmpty() }

        generate()
        val record = history.single()
        assertEquals(false, record.isEditMode)
        // The typed text comes first, then "，[" opens the voice part, whose description ends with
        // the duration, rate and channel count from the header above.
        assertTrue(record.userPrompt, record.userPrompt.startsWith("客厅做双眼皮吊顶，[") && record.userPrompt.endsWith("1.5 秒音频，16000Hz，1 声道"))
        assertEquals(client.id, record.clientId)
        // The result file exists and its archived copy holds the same bytes.
        assertTrue(File(record.resultFilePath).isFile && File(record.archiveFilePath!!).readBytes().contentEquals(File(record.resultFilePath).readBytes()))
        compose.onNodeWithTag("text_sketch_result_title").assertExists()

        compose.onNodeWithTag("btn_sketch_send_to_chat").performScrollTo().performClick()
        // The send target list marks the current client with this text before a target is chosen.
        compose.onNodeWithText("当前").assertExists()
        compose.onNodeWithTag("btn_sketch_send_target_client_${client.id}").performClick()
        compose.waitUntil(10_000) { openedThread != null }
        // The thread the screen navigated to must be the client's own chat thread.
        val thread = runBlocking { chat.getOrCreateClientThread(client.id)!! }
        assertEquals(thread.id, openedThread)
        // Rereads the thread's messages from the start on each call and picks the one that
        // mentions the record's title, so the wait below can poll it.
        val sentToChat = { runBlocking { koin.get<MessageDao>().listAfterAsc(thread.id, 0) }.firstOrNull { it.content.contains(record.title) } }
        compose.waitUntil(10_000) { sentToChat() != null }
        val sent = sentToChat()!!
        // The sketch travels as exactly one attachment on that message.
        assertEquals(1, runBlocking { koin.get<AttachmentDao>().listByMessageId(sent.id) }.size)
    }

    @Test
    fun aPickedSitePhotoGoesThroughTheEditEndpoint() {
        open(null)
        val photo = File(compose.activity.cacheDir, "site.png")
        // A blank 300 × 200 PNG is enough to act as a site photo.
        ImageIO.write(BufferedImage(300, 200, BufferedImage.TYPE_INT_RGB), "png", photo)
        compose.onNodeWithTag("btn_sketch_pick_photos").performScrollTo().performClick()
        // Robolectric records the picker launch instead of opening it; the result is then fed back
        // as if the user picked the file.
        val picker = shadowOf(compose.activity).nextStartedActivityForResult
        shadowOf(compose.activity).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(photo)))
        // The generate button's label switches to the edit wording once a photo is loaded, so this
        // wait shows the pick took effect.
        compose.waitUntil(5_000) { compose.onAllNodes(hasTestTag("btn_sketch_generate") and hasText("按现场图改")).fetchSemanticsNodes().isNotEmpty() }

        type("墙面刷成浅灰色")
        generate()
        val record = history.single()
        assertTrue(record.isEditMode)
        assertEquals(null, record.clientId)
        assertTrue(File(record.sourceImagePath!!).isFile)
        // In edit mode the built prompt opens with the fixed instruction to keep the uploaded
        // photo.
        assertTrue(record.builtPrompt.startsWith("严格保留上传现场照片"))
    }

    @Test
    fun anEmptyPromptCannotBeSent() {
        open(null)
        // The first click selects the preset, which is enough to enable the button.
        compose.onNodeWithText("奶油风").performScrollTo().performClick()
        awaitGenerateEnabled()
        // The test treats the second click as clearing the preset, so only the whitespace typed
        // next is left as prompt.
        compose.onNodeWithText("奶油风").performClick()
        type("  ")
        compose.onNodeWithTag("btn_sketch_generate").assertIsNotEnabled()
    }

    @Test
    fun aFailedGenerationShowsItsError() {
        // This key is outside the RelayStandIn's accepted set, so the image call is rejected with
        // 401.
        koin.get<SettingsRepository>().setChannelApiKey("gpt_image", "revoked-key")
        open(null)
        type("卧室")
        generate()
        // A failed job adds no history record; only the error text reports it.
        assertTrue(history.isEmpty())
        compose.onNodeWithTag("text_sketch_error").performScrollTo().assert(hasText("API Key 无效或无访问权限（HTTP 401）"))
    }
}
