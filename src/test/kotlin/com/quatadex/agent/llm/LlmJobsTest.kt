/*
 * Drives every LLM operation through the LlmClient that llmModule provides, against a local
 * RelayStandIn server: streamed chat, failover, non-streamed completion, audio in and out, image
 * generation and editing, web search, and the relay self-check. Before each test, the settings get
 * the relay's base URL and one API key per channel that the relay accepts. Individual tests then
 * break pieces (a dead host, a revoked or wrong key, throttling, synchronous images) to check how
 * routing, the circuit breaker and error classes react. The relay's counters (aborted streams,
 * task polls) confirm what reached the server.
 */
package com.quatadex.agent.llm

import android.app.Application
import com.quatadex.agent.app.di.llmModule
import com.quatadex.agent.core.CoreKoinRule
import com.quatadex.agent.core.common.AppError
import com.quatadex.agent.core.settings.RelayRoutingConfig
import com.quatadex.agent.core.settings.RelayTimeoutsConfig
import com.quatadex.agent.core.settings.SettingsRepository
import com.quatadex.agent.core.settings.WebSearchProviderType
import com.quatadex.agent.core.storage.DataPaths
import com.quatadex.agent.llm.dto.ChatMessage
import com.quatadex.agent.llm.dto.ChatRequest
import com.quatadex.agent.llm.dto.RequestPriority
import com.quatadex.agent.llm.search.WebSearchDisabledException
import com.quatadex.agent.llm.search.WebSearchProvider
import java.io.File
import java.net.ServerSocket
import java.nio.ByteBuffer
import java.nio.ByteOrder
import javax.imageio.ImageIO
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import stubs.RelayStandIn

/** The LLM jobs, each through llmModule's RoutingLlmClient/FailoverLlmClient against the relay stand-in. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class LlmJobsTest {
    /**
     * Only these keys are accepted. Any other key a test sets for a channel is refused, which is
     * how auth failures are produced.
     */
    private val relay = RelayStandIn(acceptedKeys = setOf("key-miner", "key-gpt", "key-qwen", "key-grok", "key-image"))

    @get:Rule
    val koin = CoreKoinRule(llmModule)

    private val settings get() = koin.get<SettingsRepository>()
    /**
     * Resolved on each access from the rule's Koin, so it picks up settings changed within the
     * test.
     */
    private val llm get() = koin.get<LlmClient>()

    // Settings as the admin screen saves them: relay hosts pointing at the stand-in, one key per channel.
    @Before
    fun setUp() {
        setHosts(listOf(relay.baseUrl))
        // Map.forEach passes each entry as (channel, key) to setChannelApiKey.
        mapOf("miner" to "key-miner", "gpt_pro" to "key-gpt", "qwen" to "key-qwen", "grok" to "key-grok", "gpt_image" to "key-image")
            .forEach(settings::setChannelApiKey)
    }

    @After
    fun tearDown() = relay.close()

    private fun setHosts(hosts: List<String>) = runBlocking {
        settings.update {
            // The 200 ms image poll interval keeps the async image tests short.
            it.copy(relayRouting = RelayRoutingConfig(hosts = hosts, timeouts = RelayTimeoutsConfig(imagePollIntervalMs = 200)))
        }
    }

    private fun ask(text: String, model: String = "") = ChatRequest(model = model, messages = listOf(ChatMessage.user(text)))

    @Test
    fun streamedChatGivesTextReasoningToolCallUsageAndStops() = runBlocking {
        val events = llm.streamChat(ask("你好，今天刷墙")).toList()
        // The relay echoes the model it served in brackets, which shows the default request went
        // to the first route's model.
        assertEquals("[mimo-v2.6-flash] 收到：你好，今天刷墙", events.filterIsInstance<StreamEvent.TextDelta>().joinToString("") { it.text })
        assertTrue(events.filterIsInstance<StreamEvent.ReasoningDelta>().joinToString("") { it.text }.startsWith("思考(low)"))
        assertTrue(events.filterIsInstance<StreamEvent.Usage>().single().promptTokens > 0)

        // When another model is named, its reasoning arrives inside the text rather than as
        // separate reasoning events. The text is trimmed because whitespace can remain where that
        // reasoning was split off.
        val inline = llm.streamChat(ask("量一下客厅", model = "qwen-think")).toList()
        assertEquals("[qwen-think] 收到：量一下客厅", inline.filterIsInstance<StreamEvent.TextDelta>().joinToString("") { it.text }.trimStart())
        assertTrue(inline.filterIsInstance<StreamEvent.ReasoningDelta>().joinToString("") { it.text }.contains("量一下客厅"))

        val tool = RelaySelfCheckService.buildPingProbeTool()
        val toolEvents = llm.streamChat(ask("请调用 ping_probe {\"status\":\"ok\"}").copy(tools = listOf(tool))).toList()
        // Tool-call fragments from the stream are put back together by ToolCallAccumulator. The
        // probe tool's name and its JSON arguments must come out whole.
        val calls = ToolCallAccumulator().apply { toolEvents.filterIsInstance<StreamEvent.ToolCallDelta>().forEach(::accept) }.build()
        assertEquals(listOf("ping_probe" to "{\"status\":\"ok\"}"), calls.map { it.name to it.arguments })

        relay.chunkDelayMs = 40
        // With a delay between chunks, taking only the first TextDelta cancels the collection. The
        // first chunk holds just four characters of the reply.
        val first = llm.streamChat(ask("很长的回复".repeat(20))).first { it is StreamEvent.TextDelta }
        assertEquals("[mim", (first as StreamEvent.TextDelta).text)
        // Waits up to 50 × 100 ms for the relay to notice the cancelled stream and count one
        // abort.
        repeat(50) { if (relay.abortedStreams.get() == 0) Thread.sleep(100) }
        assertEquals(1, relay.abortedStreams.get())
    }

    @Test
    fun failoverSkipsADeadHostAndARefusedKeyAndTreats429AsTransient() = runBlocking {
        // Binding port 0 and closing the socket right away yields a local port with nothing
        // listening, so the first host fails at connection.
        val deadPort = ServerSocket(0).use { it.localPort }
        setHosts(listOf("http://127.0.0.1:$deadPort", relay.baseUrl))
        // The first channel's key is now refused by the relay, so its route fails even on the
        // working host.
        settings.setChannelApiKey("miner", "revoked-key")

        val events = llm.streamChat(ask("报价")).toList()
        // Exactly one route switch is emitted, from the first channel's route to the GPT Pro
        // channel's route, and the reply comes from the second.
        assertEquals(
            StreamEvent.RouteSwitched("矿老板渠道/mimo-v2.6-flash", "GPT Pro 渠道/gpt-6.1-terra"),
            events.filterIsInstance<StreamEvent.RouteSwitched>().single(),
        )
        assertEquals("[gpt-6.1-terra] 收到：报价", events.filterIsInstance<StreamEvent.TextDelta>().joinToString("") { it.text })
        val health = koin.get<RelayCircuitBreaker>().healthSnapshots.value
        // The refused key leaves the first route's breaker OPEN.
        assertEquals(CircuitState.OPEN, health.getValue("route_miner_mimo").state)
        // Asking for that model directly bypasses failover and surfaces the auth error.
        assertThrows(AppError.Auth::class.java) { runBlocking { llm.complete(ask("报价", model = "mimo-v2.6-flash")) } }

        relay.throttledKeys += "key-gpt"
        // A throttled key gets HTTP 429, which is classed as Transient rather than Auth. The
        // message carries the status and the 7 s wait the relay reports.
        val busy = assertThrows(AppError.Transient::class.java) { runBlocking { llm.complete(ask("报价", model = "gpt-6.1-terra")) } }
        assertTrue(busy.message, busy.message.contains("HTTP 429") && busy.message.contains("7s"))
    }

    @Test
    fun nonStreamedCompletionForBackgroundWork() = runBlocking {
        val result = llm.complete(
            ChatRequest(
                messages = listOf(ChatMessage.system("你是整理助手"), ChatMessage.user("把这段对话压缩成摘要")),
                priority = RequestPriority.BACKGROUND,
            ),
        )
        assertEquals("[mimo-v2.6-flash] 收到：把这段对话压缩成摘要", result.content)
        assertTrue(result.reasoning!!.startsWith("思考(low)"))
        // The relay reports the combined length of the system and user text as promptTokens.
        assertEquals("你是整理助手把这段对话压缩成摘要".length, result.promptTokens)
    }

    @Test
    fun transcribesAWavAndSpeaksToAFileTypedByContentType() = runBlocking {
        val pcm = ByteArray(16_000 * 3)
        // A 44-byte RIFF header for 16 kHz, mono, 16-bit PCM: byte rate 32000, block align 2. The
        // 48000 data bytes therefore last 1.5 seconds.
        val wav = ByteBuffer.allocate(44 + pcm.size).order(ByteOrder.LITTLE_ENDIAN).apply {
            put("RIFF".toByteArray()); putInt(36 + pcm.size); put("WAVEfmt ".toByteArray()); putInt(16)
            putShort(1); putShort(1); putInt(16_000); putInt(32_000); putShort(2); putShort(16)
            put("data".toByteArray()); putInt(pcm.size); put(pcm)
        }.array()
        val file = File.createTempFile("voice", ".wav").apply { writeBytes(wav) }

        // The relay answers with the duration, rate and channel count it read from the header, so
        // a wrong header would change this text.
        assertEquals("[qwen-audio-3.0-asr-flash] 1.5 秒音频，16000Hz，1 声道", llm.transcribe(file, "audio/wav"))

        val audio = llm.speech("你好")
        assertEquals("wav", audio.extension)
        // The file extension follows the response content type, and the length is the 44-byte
        // header plus 7680 data bytes.
        assertEquals(44 + 2 * 1920 * 2L, audio.length())
    }

    @Test
    fun generatesImagesThroughAsyncTasksAndThePlainFallbackAndEditsOne() = runBlocking {
        val progress = mutableListOf<String>()
        val generated = llm.generateImage("现代简约客厅", onProgress = { progress += it })
        assertEquals(64, ImageIO.read(generated.inputStream()).width)
        // Two polls complete the first async image task, and progress messages are reported while
        // waiting.
        assertEquals(2, relay.taskPolls.get())
        assertTrue(progress.any { it.startsWith("正在生成效果图") })

        val edited = llm.editImage("墙面刷成浅灰色", listOf(ImageEditInput(generated, "room.png", "image/png")), size = "512x512")
        assertEquals(32, ImageIO.read(edited.inputStream()).width)
        // The edit is sized 512x512 but the returned image is 32 wide. It is also an async task,
        // bringing the poll total to four.
        assertEquals(4, relay.taskPolls.get())

        // With async tasks off, the relay answers images directly. The poll count stays at four
        // for both the plain generate and the plain edit.
        relay.asyncImages = false
        val plain = llm.generateImage("卧室", size = "256x256")
        assertEquals(16, ImageIO.read(plain.inputStream()).width)
        val plainEdit = llm.editImage("墙面刷白", listOf(ImageEditInput(plain, "bed.png", "image/png")), size = "256x256")
        assertEquals(16, ImageIO.read(plainEdit.inputStream()).width)
        assertEquals(4, relay.taskPolls.get())
    }

    @Test
    fun webSearchGoesThroughTheRelayAndNoneRefuses() = runBlocking {
        // A base URL that already ends in /v1/ must still reach the relay's search endpoint.
        setHosts(listOf("${relay.baseUrl}/v1/"))
        val search = koin.get<WebSearchProvider>()
        val result = search.search("乳胶漆 施工温度", 3)
        // The provider in the result is SUIXIANG_GROK, and the three requested items come back
        // numbered 1 to 3.
        assertEquals(WebSearchProviderType.SUIXIANG_GROK, result.provider)
        assertEquals(listOf(1, 2, 3).map { "乳胶漆 施工温度（第 $it 条）" }, result.items.map { it.title })

        settings.update { it.copy(webSearchProvider = WebSearchProviderType.NONE) }
        // With the provider set to NONE, search throws WebSearchDisabledException instead of
        // calling out.
        assertThrows(WebSearchDisabledException::class.java) { runBlocking { search.search("乳胶漆") } }
        // The trailing Unit makes runBlocking return Unit. Otherwise it would return the exception
        // from assertThrows, and JUnit test methods must return void.
        Unit
    }

    @Test
    fun selfCheckProbesEveryRouteAndPersistsTheReport() = runBlocking {
        // The wrong key makes the GPT Pro channel's route fail its probes while the others pass.
        settings.setChannelApiKey("gpt_pro", "wrong-key")
        // A route of its own settings keeps them when the probes record its capabilities.
        settings.update { s ->
            s.copy(relayRouting = s.relayRouting.copy(tierProfiles = s.relayRouting.tierProfiles.mapValues { (_, profile) ->
                profile.copy(routes = profile.routes.map { if (it.id == "route_qwen_flash") it.copy(allowTemperature = false) else it })
            }))
        }
        val report = koin.get<RelayCapabilityStateSource>().runSelfCheck()

        val byRoute = report.routeResults.associateBy { it.routeId }
        val ok = CapabilityCheckStatus.SUPPORTED
        listOf("route_miner_mimo", "route_qwen_flash").forEach { id ->
            val r = byRoute.getValue(id)
            // Both routes with accepted keys report streaming, usage, tools and vision as
            // SUPPORTED; the route id is the assertion message.
            assertEquals(id, listOf(ok, ok, ok, ok), listOf(r.streaming, r.usage, r.tools, r.vision))
        }
        assertEquals(CapabilityCheckStatus.FAILED, byRoute.getValue("route_gpt_terra").streaming)
        // Every RelayCapability counts as supported even though one route failed, since other
        // routes cover them.
        assertEquals(RelayCapability.entries.toSet(), report.supportedCapabilities)
        val qwen = settings.settings.first().relayRouting.activeProfile().routes.single { it.id == "route_qwen_flash" }
        // The route's own allowTemperature = false survives the self-check writing its probed
        // capabilities back into settings.
        assertEquals(RouteCompatFlags(allowTemperature = false), koin.get<ChatRequestCompatAdapter>().getFlags(qwen))

        // The report is saved as JSON in the logs folder and includes the failed route with a
        // FAILED status.
        val saved = File(koin.get<DataPaths>().logsDir, "relay_self_check.json").readText()
        assertTrue(saved.contains("route_gpt_terra") && saved.contains("\"FAILED\""))
    }
}
