/*
 * Drives the inbox operations panel of the real AdminScreen, with its ViewModel and ops data
 * source resolved from the listed modules. The relay is the miner channel's only host, and
 * WorkManager runs enqueued work synchronously in the test thread. It seeds 31 received items in
 * one session and a single failed item in another. It then runs the queue now, confirms the
 * large-batch prompt and waits for the completion and counter texts. Today's token usage must
 * leave zero, and retrying the failed item must set its stage back to received.
 */
package com.quatadex.agent.ui.admin

import android.app.Application
import android.os.Looper
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ApplicationProvider
import androidx.work.Configuration
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import com.quatadex.agent.app.di.chatModule
import com.quatadex.agent.app.di.compactionModule
import com.quatadex.agent.app.di.dataModule
import com.quatadex.agent.app.di.inboxModule
import com.quatadex.agent.app.di.kbModule
import com.quatadex.agent.app.di.llmModule
import com.quatadex.agent.app.di.logModule
import com.quatadex.agent.app.di.memoryModule
import com.quatadex.agent.app.di.toolsModule
import com.quatadex.agent.app.di.uiModule
import com.quatadex.agent.core.CoreKoinRule
import com.quatadex.agent.core.settings.RelayRoutingConfig
import com.quatadex.agent.core.settings.SettingsRepository
import com.quatadex.agent.data.db.dao.ClientDao
import com.quatadex.agent.data.db.dao.InboxDao
import com.quatadex.agent.data.db.entity.ClientEntity
import com.quatadex.agent.data.db.entity.InboxItemEntity
import com.quatadex.agent.ui.theme.QuataDexTheme
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import stubs.RelayStandIn

/** Job 5's inbox operations on the real AdminScreen, its ViewModel and ops data source from uiModule: run now, confirm a large batch, today's usage, retry. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class AdminInboxOpsJobTest {
    /**
     * Starts Koin with these modules around each test, so koin.get resolves the same singletons
     * that AdminScreen's ViewModel uses.
     */
    private val koin = CoreKoinRule(logModule, dataModule, llmModule, chatModule, compactionModule, memoryModule, kbModule, toolsModule, inboxModule, uiModule)
    private val compose = createComposeRule()

    /**
     * Koin is the outer rule, so it is running before any compose content is set and is stopped
     * only after the compose rule has finished.
     */
    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(koin).around(compose)

    /**
     * Only "key-miner" is accepted, which matches the miner channel key stored in the test.
     */
    private val relay = RelayStandIn(acceptedKeys = setOf("key-miner"))

    @After
    fun closeRelay() = relay.close()

    // The ops counters refresh every 5 s on the main looper: the wait moves its clock along.
    private fun waitForText(text: String) = compose.waitUntil(20_000) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        // The text is matched as a substring, because counter lines carry more text than the part
        // being waited for.
        compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()
    }

    /**
     * AdminScreen is taller than the viewport, so each target is scrolled into view before the
     * click.
     */
    private fun click(text: String) = compose.onNodeWithText(text).performScrollTo().performClick()

    @Test
    fun runNowConfirmsALargeBatchShowsTodaysUsageAndRetriesAFailedItem() {
        val app = ApplicationProvider.getApplicationContext<Application>()
        // With a SynchronousExecutor, work enqueued by the run-now action executes at once, so the
        // waits below only need the UI to catch up.
        WorkManagerTestInitHelper.initializeTestWorkManager(app, Configuration.Builder().setExecutor(SynchronousExecutor()).build())
        val inboxDao = koin.get<InboxDao>()
        // failedId is the value of the block's last expression: the row id that insertIgnore
        // returns for the failed item.
        val failedId = runBlocking {
            val settings = koin.get<SettingsRepository>()
            settings.update { it.copy(relayRouting = RelayRoutingConfig(hosts = listOf(relay.baseUrl))) }
            settings.setChannelApiKey("miner", "key-miner")
            val clientId = koin.get<ClientDao>().insert(ClientEntity(name = "张三", createdAt = 1, updatedAt = 1))
            // A local builder, so that only the external id, session and stage differ between
            // seeded rows. All of them are attributed explicitly to the same client.
            fun item(id: String, session: String, stage: String) = InboxItemEntity(
                source = "wechat_ilink", externalId = id, sessionId = session, clientId = clientId, attribution = "explicit",
                msgType = "text", rawText = "第 $id 条", stage = stage, sourceTime = 1_000, createdAt = 1_000,
            )
            // 31 received items in session s1 are enough for the run-now action to ask for
            // confirmation before it continues.
            repeat(31) { inboxDao.insertIgnore(item("t$it", "s1", "received")) }
            // A single failed item in a separate session s2. It stays out of the batch and is the
            // target of the retry.
            inboxDao.insertIgnore(item("bad", "s2", "failed"))
        }
        compose.setContent { QuataDexTheme { AdminScreen(onBack = {}, onNavigateToMemoryAdmin = {}) } }
        // The counters must match the seed exactly: 31 to process, 0 to attribute, 0 archived and
        // 1 failed.
        waitForText("待整理 31 · 待归属 0 · 已归档 0 · 失败 1")

        click("立即整理队列")
        waitForText("待整理 31 条（PDF 0 个）")
        compose.onNodeWithText("确认继续整理").performClick()
        // All 31 items are extracted and archived as 1 session, s1. The failed item is not part of
        // the run.
        waitForText("后台整理完成：提取 31 条，归档 1 个会话")
        waitForText("已归档 31")
        // The loop ends once no text shows a token count of 0, meaning the batch's relay calls
        // have been counted in today's usage.
        compose.waitUntil(20_000) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
            compose.onAllNodesWithText("Token 0/", substring = true).fetchSemanticsNodes().isEmpty()
        }

        click("一键重试")
        waitForText("已重置失败条目 #$failedId 并重新加入后台整理队列")
        // The retry resets the item's stage in the database, not just on screen.
        assertEquals("received", runBlocking { inboxDao.getById(failedId) }?.stage)
    }
}
