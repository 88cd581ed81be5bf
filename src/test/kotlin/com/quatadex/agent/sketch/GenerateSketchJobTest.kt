/*
 * Runs the generate_sketch tool as the dependency modules build it, with image requests routed to
 * a RelayStandIn that accepts only one key. setUp starts Koin, then points the relay routing at
 * the relay and stores the matching gpt_image key. Each test resolves GenerateSketchTool and calls
 * execute with JSON arguments and a ToolContext. It then checks the SketchResultDisplay card and
 * the files written. tearDown stops Koin and closes the relay, so the next test starts from an
 * empty Koin context.
 */
package com.quatadex.agent.sketch

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import com.quatadex.agent.app.di.coreModule
import com.quatadex.agent.app.di.dataModule
import com.quatadex.agent.app.di.llmModule
import com.quatadex.agent.app.di.toolsModule
import com.quatadex.agent.core.settings.RelayRoutingConfig
import com.quatadex.agent.core.settings.RelayTimeoutsConfig
import com.quatadex.agent.core.settings.SettingsRepository
import com.quatadex.agent.core.storage.DataPaths
import com.quatadex.agent.data.db.dao.ClientDao
import com.quatadex.agent.data.db.entity.ClientEntity
import com.quatadex.agent.tools.ToolContext
import com.quatadex.agent.tools.builtin.GenerateSketchTool
import com.quatadex.agent.tools.builtin.SketchResultDisplay
import com.quatadex.agent.tools.builtin.SketchToolCodec
import java.io.File
import javax.imageio.ImageIO
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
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
import stubs.AndroidKeyStoreStandIn
import stubs.RelayStandIn

/** Job 5: generate_sketch as toolsModule builds it, through llmModule's client against the relay stand-in, in a client thread. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class GenerateSketchJobTest {
    /**
     * Any request carrying a key other than "key-image" is refused, so the gpt_image key stored in
     * setUp is what lets the image call through.
     */
    private val relay = RelayStandIn(acceptedKeys = setOf("key-image"))
    /**
     * A getter, so each access reads the Koin instance started for the current test rather than
     * one captured before startKoin ran.
     */
    private val koin get() = GlobalContext.get()

    @Before
    fun setUp() = runBlocking {
        // Installed before Koin starts, so whatever the modules build during startup already sees
        // it.
        AndroidKeyStoreStandIn.install()
        startKoin {
            androidContext(ApplicationProvider.getApplicationContext())
            modules(coreModule, dataModule, llmModule, toolsModule)
        }
        val settings = koin.get<SettingsRepository>()
        // Replaces the whole routing with a single host, the relay, and a 200 ms image poll
        // interval, which keeps any polling for the finished image short.
        settings.update {
            it.copy(relayRouting = RelayRoutingConfig(hosts = listOf(relay.baseUrl), timeouts = RelayTimeoutsConfig(imagePollIntervalMs = 200)))
        }
        settings.setChannelApiKey("gpt_image", "key-image")
    }

    @After
    fun tearDown() {
        // Koin must be stopped between tests, because startKoin in the next setUp refuses to run
        // while a global context is still active.
        stopKoin()
        relay.close()
    }

    @Test
    fun generateSketchSavesThePngInTheClientArchiveAndReturnsTheCard() = runBlocking {
        // The id that insert returns is the client the ToolContext below points at, and it names
        // the archive folder.
        val clientId = koin.get<ClientDao>().insert(ClientEntity(name = "王先生", createdAt = 1, updatedAt = 1))
        val tool = koin.get<GenerateSketchTool>()
        val args = JsonObject(mapOf("prompt" to JsonPrimitive("客厅双眼皮吊顶，暖白灯带"), "title" to JsonPrimitive("客厅吊顶示意图"), "size" to JsonPrimitive("512x768")))
        // A non-global thread tied to a client, which is the case where the PNG is also copied
        // into that client's archive.
        val result = tool.execute(args, ToolContext(threadId = 3, clientId = clientId, isGlobalThread = false, turnMessageId = 9))

        val card = result.display as SketchResultDisplay
        // The text handed to the model must decode back to exactly the card shown to the user, so
        // the two stay in step.
        assertEquals(card, SketchToolCodec.decodeOrNull(result.contentForModel))
        assertEquals("客厅吊顶示意图" to (512 to 768), card.title to (card.width to card.height))
        // The file name is the client's name, an 8-digit date and a 6-digit time, joined by
        // underscores, for example 王先生_20240101_120000.png.
        assertTrue(card.fileName, Regex("王先生_\\d{8}_\\d{6}\\.png").matches(card.fileName))
        // The expected copy sits under the workspace, in the client archive folder, then the
        // client id, then the reference-image folder.
        val archived = File(koin.get<DataPaths>().workspaceDir, "01_客户档案/$clientId/参考图/${card.fileName}")
        assertEquals(archived.absolutePath, card.archivePath)
        // The archived copy must be byte-for-byte the file the card points at.
        assertArrayEquals(File(card.filePath).readBytes(), archived.readBytes())
        // The card carries the requested 512x768, while the stored PNG is whatever the relay
        // returned, 32 pixels wide here.
        assertEquals(32, ImageIO.read(archived).width)
    }

    @Test
    fun globalThreadKeepsNoArchiveCopyAndAnEmptyPromptIsRefused() = runBlocking {
        val tool = koin.get<GenerateSketchTool>()
        val global = ToolContext(threadId = 1, clientId = null, isGlobalThread = true, turnMessageId = 1)
        // There is no title and no size argument, so the title comes from the prompt's first line
        // and the width falls back to the default.
        val card = tool.execute(JsonObject(mapOf("prompt" to JsonPrimitive("卧室 / 北欧风.\n原木色"))), global).display as SketchResultDisplay
        // Worked case: the prompt "卧室 / 北欧风.\n原木色" gives the title "卧室 / 北欧风.". A global thread
        // has no client, so archivePath is null, and the default width is 1024.
        assertEquals(Triple("卧室 / 北欧风.", null, 1024), Triple(card.title, card.archivePath, card.width))
        // In the file name, the spaces, the slash and the trailing dot of that title collapse into
        // single underscores, giving 卧室_北欧风_.
        assertTrue(card.fileName, card.fileName.startsWith("卧室_北欧风_"))

        // A prompt of only whitespace counts as missing. The result is an error result, not a
        // thrown exception.
        val empty = tool.execute(JsonObject(mapOf("prompt" to JsonPrimitive("  "))), global)
        assertEquals(true to "缺少必填参数 prompt（画面描述）", empty.isError to empty.contentForModel)
    }
}
