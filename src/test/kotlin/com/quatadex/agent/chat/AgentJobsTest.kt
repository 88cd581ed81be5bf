package com.quatadex.agent.chat

import android.app.Application
import com.quatadex.agent.app.di.chatModule
import com.quatadex.agent.app.di.compactionModule
import com.quatadex.agent.app.di.dataModule
import com.quatadex.agent.app.di.kbModule

import com.quatadex.agent.app.di.llmModule
import com.quatadex.agent.app.di.logModule
import com.quatadex.agent.app.di.memoryModule
import com.quatadex.agent.app.di.toolsModule
import com.quatadex.agent.compaction.CompactionEngine
import com.quatadex.agent.core.CoreKoinRule
import com.quatadex.agent.core.settings.SettingsRepository
import com.quatadex.agent.core.storage.DataPaths
import com.quatadex.agent.data.db.dao.AttachmentDao
import com.quatadex.agent.data.db.dao.ClientDao
import com.quatadex.agent.data.db.dao.CompactionDao
import com.quatadex.agent.data.db.dao.MemoryDao
import com.quatadex.agent.data.db.dao.MessageDao
import com.quatadex.agent.data.db.dao.ThreadDao
import com.quatadex.agent.data.db.entity.MessageEntity
import com.quatadex.agent.llm.RelayRateLimiter
import com.quatadex.agent.memory.FactRepository
import com.quatadex.agent.memory.MemoryExtractor
import java.awt.image.BufferedImage
import java.io.File
import javax.imageio.ImageIO
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.dsl.module
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import stubs.RelayStandIn

/** The agent-turn jobs, each through ChatService as the app's Koin modules build it, against the relay stand-in. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class AgentJobsTest {
    /**
     * Only these keys are accepted; setUp stores each of them against one channel.
     */
    private val relay = RelayStandIn(acceptedKeys = setOf("key-miner", "key-gpt", "key-qwen", "key-grok", "key-image"))

    @get:Rule
    val koin = CoreKoinRule(
        logModule, dataModule, llmModule, chatModule, compactionModule, memoryModule, kbModule, toolsModule,
        // The relay's soft limit of 20 requests a minute is switched off (its own "0 = off"): each turn here also runs extraction.
        module { single { RelayRateLimiter(softRpmLimit = 0, clock = get()) } },
    )

    /**
     * These are getters, so each read resolves from the Koin context that the rule started for the
     * current test.
     */
    private val chat get() = koin.get<ChatService>()
    private val messages get() = koin.get<MessageDao>()
    private val threads get() = koin.get<ThreadDao>()

    @Before
    fun setUp() = runBlocking {
        val settings = koin.get<SettingsRepository>()
        settings.update { it.copy(relayRouting = it.relayRouting.copy(hosts = listOf(relay.baseUrl))) }
        mapOf("miner" to "key-miner", "gpt_pro" to "key-gpt", "qwen" to "key-qwen", "grok" to "key-grok", "gpt_image" to "key-image")
            .forEach(settings::setChannelApiKey)
    }

    @After
    fun tearDown() = relay.close()

    /**
     * Calls probe, then calls it again every 50 ms until it returns non-null, and returns that
     * value. After 60 s withTimeout throws and the test fails. For example, await {
     * compaction.getDraft(id) } returns the draft once one has been stored.
     */
    private fun <T : Any> await(probe: suspend () -> T?): T = runBlocking {
        withTimeout(60_000) {
            var value = probe()
            while (value == null) { delay(50); value = probe() }
            value
        }
    }

    private fun awaitTurnEnd(threadId: Long) = runBlocking {
        // turnStates is indexed by thread id, and first() returns at once if the thread is already
        // Idle. That is why turn() only calls this after seeing the send taken. An Error state is
        // rethrown so the test fails with the turn's own cause.
        val state = withTimeout(60_000) { chat.turnStates.first { it[threadId] is TurnState.Idle || it[threadId] is TurnState.Error }[threadId] }
        if (state is TurnState.Error) throw state.error
    }

    /** Sends [text] and waits for the turn to end; returns the thread's rows after it. */
    private fun turn(threadId: Long, text: String, attachments: List<AttachmentDraft> = emptyList()): List<MessageEntity> {
        // A send is dropped while the thread's previous turn is still finishing; send again until it
        // is taken (its turn runs, or has already stored its rows).
        val before = runBlocking { messages.listAfterAsc(threadId, 0).size }
        while (true) {
            chat.send(threadId, UserInput(text, attachments = attachments))
            // The send counts as taken once the state is no longer Idle or new rows exist;
            // otherwise it is retried after 20 ms. There is no limit on the number of retries.
            if (chat.turnStates.value[threadId] !is TurnState.Idle || runBlocking { messages.listAfterAsc(threadId, 0).size } > before) break
            Thread.sleep(20)
        }
        awaitTurnEnd(threadId)
        return runBlocking { messages.listAfterAsc(threadId, 0) }
    }

    /**
     * createClient returns a pair whose second element is the client's thread; that id is what the
     * tests send to.
     */
    private fun clientThread(name: String = "张先生") = runBlocking { chat.createClient(name).second.id }

    @Test
    fun userTurnStoresMessageAndAttachmentStreamsTheReplyStopsAndRegenerates() = runBlocking {
        val threadId = clientThread()
        // An 8×8 RGB PNG written to a temp file serves as the image attachment.
        val image = File.createTempFile("room", ".png").apply { ImageIO.write(BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "png", this) }
        val rows = turn(threadId, "客厅想刷成浅灰色", listOf(AttachmentDraft(image.path, "image/png", sha256 = "sha-room")))
        // Destructuring reads the first two rows: the user message and the reply.
        val (user, reply) = rows
        assertEquals("客厅想刷成浅灰色", user.content)
        assertEquals(image.path, koin.get<AttachmentDao>().listByMessageIds(listOf(user.id)).single().path)
        assertEquals("[mimo-v2.6-flash] 看到 1 张图片。客厅想刷成浅灰色", reply.content)
        assertEquals("complete", reply.status)

        // Stop midway: the turn ends and what streamed so far stays on the row, marked interrupted.
        relay.chunkDelayMs = 30
        chat.send(threadId, UserInput("介绍一下乳胶漆的施工工序".repeat(5)))
        val partial = withTimeout(60_000) {
            // Waits until at least 8 characters have streamed, so there is something to keep.
            chat.turnStates.first { (it[threadId] as? TurnState.Streaming)?.partialContent.orEmpty().length >= 8 }
        }
        chat.stop(threadId)
        awaitTurnEnd(threadId)
        val stopped = messages.getLatest(threadId)!!
        assertEquals("interrupted", stopped.status)
        // The limit of 40 characters rules out a full reply, which would echo the whole
        // 60-character request.
        assertTrue(stopped.content.isNotEmpty() && stopped.content.length < 40)
        // More may stream between reading the partial and calling stop(), so the stored text only
        // has to start with it.
        assertTrue(stopped.content.startsWith((partial[threadId] as TurnState.Streaming).partialContent))

        // Regenerate: the last user message is answered again by a new complete reply.
        relay.chunkDelayMs = 0
        chat.regenerateLast(threadId)
        awaitTurnEnd(threadId)
        // The 4 rows are the first user message and its reply, the second user message, and the
        // regenerated answer.
        val active = messages.listActiveComplete(threadId, 0)
        assertEquals("[mimo-v2.6-flash] 收到：" + "介绍一下乳胶漆的施工工序".repeat(5), active.last().content)
        assertEquals(4, active.size)
        // A second regenerate still leaves 4 active rows. The previous answer is then marked
        // interrupted and stays readable by its id.
        chat.regenerateLast(threadId)
        awaitTurnEnd(threadId)
        val again = messages.listActiveComplete(threadId, 0)
        assertEquals(4, again.size)
        assertEquals("interrupted", messages.getById(active.last().id)!!.status)
    }

    @Test
    fun toolCallsRunStoreTheirResultsAndTheTurnEndsWithText() = runBlocking {
        val threadId = clientThread()
        val clientId = threads.getById(threadId)!!.clientId!!
        // Each pair holds a tool request put in a user message and a text that the tool result
        // must contain. The last request passes a status that the tool rejects.
        val calls = listOf(
            """client_update_status {"status":"in_progress"}""" to "已将当前客户状态更新为「施工中」",
            """fact_set {"fact_key":"budget","value_text":"20万"}""" to "已更新客户硬事实 budget=20万",
            """memory_propose_ops {"ops":[{"action":"create","scope":"client","kind":"client_profile","content":"喜欢浅灰色"}]}""" to "记忆已落库",
            """memory_query {"query":"浅灰"}""" to "喜欢浅灰色",
            """history_search {"query":"浅灰色"}""" to "找到",
            """present_reply_options {"options":[{"label":"温和版","text":"您好，方案已发您"}]}""" to "您好，方案已发您",
            """web_search {"query":"乳胶漆","max_results":2}""" to "乳胶漆（第 2 条）",
            """client_list""" to "张先生",
            """client_update_status {"status":"搬家了"}""" to "无效客户状态 '搬家了'",
        )
        for ((request, expected) in calls) {
            val rows = turn(threadId, "请调用 $request")
            // Every round ends with three rows: the assistant row carrying the call, the tool
            // result and the final reply.
            val (call, result, reply) = rows.takeLast(3)
            // substringBefore(' ') picks the tool name. client_list has no space, so the whole
            // string is used.
            assertTrue(request, call.toolCallsJson!!.contains(request.substringBefore(' ')))
            assertEquals("tool", result.role)
            assertTrue("$request -> ${result.content}", result.content.contains(expected))
            // The final reply echoes the tool result, which shows the result was fed back to the
            // model.
            assertEquals("[mimo-v2.6-flash] 工具结果：${result.content}", reply.content)
        }
        // The rejected status at the end left the first call's in_progress in place.
        assertEquals("in_progress", koin.get<ClientDao>().getById(clientId)!!.status)
    }

    @Test
    fun aGlobalThreadCannotChangeAClientAndToolRoundsStopAtEight() = runBlocking {
        clientThread()
        val global = chat.getOrCreateGlobalThread().id
        // Row 2 is the tool result. The refusal comes back as that result, and the turn still goes
        // on to a reply.
        val refused = turn(global, """请调用 client_update_status {"status":"lost"}""")[2]
        assertTrue(refused.content, refused.content.startsWith("安全策略拒绝"))

        // drop(4) skips the first turn's user, call, result and reply rows. Of the 20 requested
        // calls only 8 produce tool rows, and the last row is plain text with no calls.
        val rows = turn(global, "请连续调用 20 次 client_list").drop(4)
        assertEquals(8, rows.count { it.role == "tool" })
        assertEquals("assistant" to null, rows.last().role to rows.last().toolCallsJson)
    }

    @Test
    fun compactionBeforeAndAfterTurnsMovesTheContextStart() = runBlocking {
        val threadId = clientThread()
        val settings = koin.get<SettingsRepository>()
        val compaction = koin.get<CompactionDao>()
        // A soft threshold of 1 token makes a draft due after each turn, while the huge hard
        // threshold keeps compaction from running yet.
        settings.update { it.copy(softThresholdTokens = 1, hardThresholdTokens = 1_000_000) }
        // first() picks the first turn's rows and [1] picks its reply, the cutoff the draft is
        // expected to use.
        val firstReply = (1..9).map { turn(threadId, "第${it}轮：说说卫生间防水") }.first()[1]
        // Past the soft threshold, the turn's completion prepares a summary of the oldest turn.
        val draft = await { compaction.getDraft(threadId) }
        // The summary is a single bullet built from the oldest turn's user line.
        assertEquals(firstReply.id to "- 用户提到：第1轮：说说卫生间防水", draft.cutoffMsgId to draft.summaryText)

        // Past the hard threshold, the next turn first compacts: the draft's summary is stored, the start moves, an event is stored.
        settings.update { it.copy(hardThresholdTokens = 1) }
        // With the hard threshold at 1, this turn compacts before it runs.
        turn(threadId, "第10轮：那地面呢")
        val thread = threads.getById(threadId)!!
        // contextStartMsgId takes the draft's cutoff, which is the first turn's reply.
        assertEquals(draft.summaryText to firstReply.id, thread.rollingSummary to thread.contextStartMsgId)
        assertEquals(listOf(firstReply.id), compaction.listEvents(threadId).map { it.cutoffMsgId })

        // With no draft at hand the turn summarises the next turn itself, on top of the summary.
        turn(threadId, "第11轮：地漏选哪种")
        val again = threads.getById(threadId)!!
        // The new bullet for the second turn is joined to the earlier summary with a newline, and
        // a second event is stored.
        assertEquals(draft.summaryText + "\n- 用户提到：第2轮：说说卫生间防水", again.rollingSummary)
        assertEquals(2, compaction.listEvents(threadId).size)
    }

    @Test
    fun aBlankSummaryLeavesTheThreadAsItWas() = runBlocking {
        val threadId = clientThread()
        repeat(2) { turn(threadId, "第${it + 1}轮：问问吊顶") }
        koin.get<SettingsRepository>().update { it.copy(hardThresholdTokens = 1) }
        relay.blankSummaries = true
        turn(threadId, "第3轮：灯带怎么装")
        val thread = threads.getById(threadId)!!
        // The summary is still empty and the context start is still 0.
        assertEquals("" to 0L, thread.rollingSummary to thread.contextStartMsgId)
        assertTrue(koin.get<CompactionDao>().listEvents(threadId).isEmpty())
        // The engine still lists the thread as pending compaction.
        assertTrue(threadId in koin.get<CompactionEngine>().pendingCompactionThreads.value)
    }

    @Test
    fun extractionWritesFactsAndMemoriesOpensConflictsAndFlagsAMissedSave() = runBlocking {
        val threadId = clientThread()
        val clientId = threads.getById(threadId)!!.clientId!!
        val facts = koin.get<FactRepository>()
        // The message carries a key=value fact and a note to remember; last() is the row that
        // extraction must reach.
        val last = turn(threadId, "面积 area=95平，记住：周末才方便看现场").last()
        // Extraction finishes after the turn. lastExtractedMsgId reaching the reply's id shows it
        // has covered this turn.
        await { threads.getById(threadId)!!.lastExtractedMsgId.takeIf { it == last.id } }
        assertEquals("95平", facts.getFact(clientId, "area")!!.valueText)
        assertEquals(listOf("周末才方便看现场"), koin.get<MemoryDao>().listActiveByScope("client", clientId).map { it.content })

        // The user states the area (fact_set, user_explicit); a later inferred value opens a conflict.
        // Each turn's extraction runs on its own; the next turn waits for it, as one that overlaps would
        // leave its messages to a later turn.
        val setByUser = turn(threadId, """请调用 fact_set {"fact_key":"area","value_text":"100平"}""").last()
        await { threads.getById(threadId)!!.lastExtractedMsgId.takeIf { it == setByUser.id } }
        turn(threadId, "其实 area=98平")
        // singleOrNull gives null until exactly one conflict is open, so await waits for that.
        val conflict = await { facts.listOpenConflicts(clientId).singleOrNull() }
        // While the conflict is open, the user-set value stands.
        assertEquals("100平", facts.getFact(clientId, "area")!!.valueText)
        // Accepting applies the inferred value and closes the conflict.
        facts.resolveConflict(conflict.id, accept = true)
        assertEquals("98平", facts.getFact(clientId, "area")!!.valueText)
        assertTrue(facts.listOpenConflicts(clientId).isEmpty())

        // A reply that claims a save without any save op raises the signal.
        val reply = turn(threadId, "好的你就说我记下来了").last()
        // Waits for the extractor to publish a signal, which must point to this reply.
        val signal = await { koin.get<MemoryExtractor>().missedSaveSignals.value }
        assertEquals(reply.id, signal.assistantMessageId)
    }

    @Test
    fun overLongInputIsOffloadedToTheClientsRecordsFolder() = runBlocking {
        val threadId = clientThread()
        val clientId = threads.getById(threadId)!!.clientId!!
        // 23 characters × 800 gives 18,400 characters, long enough to be written to a file.
        val longText = "客户发来的装修需求清单第一项厨房橱柜要做到顶。".repeat(800)
        val rows = turn(threadId, longText)
        val (user, reply) = rows.first() to rows.last()
        // The client's records folder under the workspace, with a path segment named by the client
        // id.
        val folder = File(koin.get<DataPaths>().workspaceDir, "01_客户档案/$clientId/沟通记录")
        val saved = folder.listFiles()!!.single()
        // The file holds the full text unchanged.
        assertEquals(longText, saved.readText())
        // The stored user message points at the saved file by its workspace-relative path.
        assertTrue(user.content, user.content.contains("01_客户档案/$clientId/沟通记录/${saved.name}"))
        // The file is also attached to the message, with the markdown MIME type.
        assertEquals("text/markdown", koin.get<AttachmentDao>().listByMessageIds(listOf(user.id)).single().mime)
        assertEquals("assistant" to "complete", reply.role to reply.status)
    }
}
