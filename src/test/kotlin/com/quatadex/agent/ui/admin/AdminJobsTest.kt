/*
 * Exercises the admin jobs on the real AdminScreen, against a RelayStandIn that accepts four
 * channel keys. showAdmin builds AdminViewModel by hand from Koin singletons, so the test can pass
 * its own iLink log buffer, an FTS rebuild trigger and a backup-restore runner. It also supplies
 * an activity result registry that answers the file picker at once with pickedFile. Each test
 * drives the screen through text and test-tag lookups, and waits for toasts while idling the main
 * looper. It then checks the saved settings, the clipboard, the circuit breaker or the restore
 * state directly.
 */
package com.quatadex.agent.ui.admin

import android.app.Application
import android.content.ClipboardManager
import android.content.Context
import android.net.Uri
import android.os.Looper
import androidx.activity.compose.LocalActivityResultRegistryOwner
import androidx.activity.result.ActivityResultRegistry
import androidx.activity.result.ActivityResultRegistryOwner
import androidx.activity.result.contract.ActivityResultContract
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.performSemanticsAction
import androidx.core.app.ActivityOptionsCompat
import com.quatadex.agent.app.di.dataModule
import com.quatadex.agent.app.di.logModule
import com.quatadex.agent.core.security.ConfigDecryptionException
import com.quatadex.agent.core.settings.WebSearchProviderType
import com.quatadex.agent.core.storage.BackupManager
import com.quatadex.agent.core.storage.DataPaths
import com.quatadex.agent.core.storage.RestoreGeneration
import com.quatadex.agent.data.db.DreamDatabase
import com.quatadex.agent.data.db.entity.MessageEntity
import com.quatadex.agent.data.db.entity.ThreadEntity
import com.quatadex.agent.data.search.MessageSearchRepository
import com.quatadex.agent.inbox.ilink.ILinkProtocolTrace
import java.io.File
import java.io.InputStream
import stubs.ProcessExitStandIn
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import com.quatadex.agent.app.di.llmModule
import com.quatadex.agent.core.CoreKoinRule
import com.quatadex.agent.core.activation.ActivationMode
import com.quatadex.agent.core.settings.SettingsRepository
import com.quatadex.agent.inbox.ilink.ILinkRawLogBuffer
import com.quatadex.agent.llm.LlmClient
import com.quatadex.agent.llm.RelayCircuitBreaker
import com.quatadex.agent.llm.StreamEvent
import com.quatadex.agent.llm.dto.ChatMessage
import com.quatadex.agent.llm.dto.ChatRequest
import com.quatadex.agent.ui.theme.QuataDexTheme
import java.net.ServerSocket
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import stubs.RelayStandIn

/** The admin jobs on the real AdminScreen, its ViewModel built as uiModule builds it, against the relay stand-in. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class AdminJobsTest {
    /**
     * Order 0 makes Koin the outer rule, so it is started before the compose rule and outlives it.
     */
    @get:Rule(order = 0)
    val koin = CoreKoinRule(logModule, dataModule, llmModule)

    @get:Rule(order = 1)
    val compose = createComposeRule()

    /**
     * Any channel key outside these four, such as the revoked miner key used below, gets a refusal
     * from the relay.
     */
    private val relay = RelayStandIn(acceptedKeys = setOf("key-miner", "key-qwen", "key-grok", "key-image"))
    private val settings get() = koin.get<SettingsRepository>()
    /**
     * The same buffer instance is passed to the ViewModel, so the test can record a trace before
     * the screen opens and check later that clearing emptied it.
     */
    private val rawLog = ILinkRawLogBuffer()

    @After
    fun closeRelay() = relay.close()

    // The system picker, answered with [pickedFile] (the host's part, H4).
    private var pickedFile: File? = null
    /**
     * The launch is answered synchronously inside onLaunch. A null pickedFile dispatches a null
     * Uri, the same result a cancelled picker gives.
     */
    private val pickerOwner = object : ActivityResultRegistryOwner {
        override val activityResultRegistry = object : ActivityResultRegistry() {
            override fun <I, O> onLaunch(requestCode: Int, contract: ActivityResultContract<I, O>, input: I, options: ActivityOptionsCompat?) {
                dispatchResult(requestCode, pickedFile?.let(Uri::fromFile))
            }
        }
    }

    /**
     * Built by hand rather than from uiModule, so the raw log buffer, isDebugToolsAvailable =
     * false and the two anonymous adapters below are under the test's control.
     */
    private fun showAdmin() {
        val messageSearchRepository: MessageSearchRepository = koin.get()
        val backupManager: BackupManager = koin.get()
        val viewModel = AdminViewModel(
            settingsRepository = koin.get(),
            configManager = koin.get(),
            dispatchers = koin.get(),
            isDebugToolsAvailable = false,
            ftsRebuildTrigger = object : FtsRebuildTrigger {
                override suspend fun rebuildAll() = messageSearchRepository.rebuildAllIndexes()
            },
            iLinkRawLogBuffer = rawLog,
            relaySelfCheckSource = koin.get(),
            backupRestoreRunner = object : AdminBackupRestoreRunner {
                // The stream is closed by use after the restore. If openStream returns null, the
                // runner throws instead of returning, and the screen sees that as a failure.
                override suspend fun restoreFromStream(openStream: () -> InputStream?) =
                    openStream()?.use { backupManager.restoreFromZipStream(it, restartAfterRestore = true) }
                        ?: throw IllegalStateException("无法读取所选备份压缩包")
            },
            circuitBreaker = koin.get(),
            hostSelector = koin.get(),
            compatAdapter = koin.get(),
        )
        compose.setContent {
            // AdminScreen's activity-result launchers take their registry from this composition
            // local, so the picker is answered by pickerOwner, not by a system activity.
            CompositionLocalProvider(LocalActivityResultRegistryOwner provides pickerOwner) {
                QuataDexTheme { AdminScreen(onBack = {}, onNavigateToMemoryAdmin = {}, viewModel = viewModel) }
            }
        }
        // Returns only after the first composition has settled, so callers can look nodes up right
        // away.
        compose.waitForIdle()
    }

    private fun pointAtRelay() = runBlocking {
        // Only the host list is replaced; the rest of the stored routing, such as profiles and
        // routes, is kept.
        settings.update { it.copy(relayRouting = it.relayRouting.copy(hosts = listOf(relay.baseUrl))) }
        // Each map entry becomes one setChannelApiKey(channel, key) call, through the method
        // reference.
        mapOf("miner" to "key-miner", "qwen" to "key-qwen", "grok" to "key-grok", "gpt_image" to "key-image")
            .forEach(settings::setChannelApiKey)
    }

    /**
     * null when the clipboard is empty. Otherwise it is the text of the first clip item.
     */
    private val clipboardText: String?
        get() = ApplicationProvider.getApplicationContext<Context>().getSystemService(ClipboardManager::class.java)!!
            .primaryClip?.getItemAt(0)?.text?.toString()

    /**
     * Matches by substring and scrolls the node into view, so labels that carry extra text and
     * controls far down the screen are both reachable.
     */
    private fun node(text: String): SemanticsNodeInteraction = compose.onNodeWithText(text, substring = true).performScrollTo()
    private fun tag(tag: String): SemanticsNodeInteraction = compose.onNodeWithTag(tag).performScrollTo()
    // Toasts and clipboard writes run on the main looper, which the wait drives along.
    private fun waitFor(condition: () -> Boolean) = compose.waitUntil(10_000) { shadowOf(Looper.getMainLooper()).idle(); condition() }
    private fun waitForText(text: String) = waitFor { compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }

    @Test
    fun relayRoutingSavedOnTheScreenCarriesTheNextChatAndBreakersReset() {
        showAdmin()
        node("一键填入随想标准档").performClick()
        // Binding port 0 picks a free port, and use closes the socket at once, so nothing listens
        // on that backup host.
        val deadHost = "http://127.0.0.1:${ServerSocket(0).use { it.localPort }}"
        node("主节点 Base URL（首选）").performTextReplacement(relay.baseUrl)
        node("备用节点 Base URL（自动切换）").performTextReplacement(deadHost)
        // The relay does not accept "revoked-key", so the miner route fails on the next chat.
        tag("admin_channel_key_miner").performTextReplacement("revoked-key")
        tag("admin_channel_key_qwen").performTextReplacement("key-qwen")
        // The third move-up button lifts that route one place; the order saved below has
        // qwen_flash second.
        compose.onAllNodesWithContentDescription("上移顺位")[2].performScrollTo().performClick()
        // Index 1 is the route that now sits second, qwen_flash, so its model becomes qwen-plus-x.
        tag("admin_route_model_1").performTextReplacement("qwen-plus-x")
        // Toggles the third route, route_gpt_terra, which is saved as disabled.
        tag("admin_route_enabled_2").performClick()
        node("保存中转站配置").performClick()
        waitForText("中转站与多渠道容灾配置已保存")

        val saved = runBlocking { settings.getCurrentSettings() }
        // The primary host comes first and the backup second, in the order they were entered.
        assertEquals(listOf(relay.baseUrl, deadHost), saved.relayRouting.hosts)
        assertEquals(
            listOf("route_miner_mimo" to true, "route_qwen_flash" to true, "route_gpt_terra" to false),
            saved.relayRouting.activeProfile().routes.map { it.id to it.enabled },
        )
        assertEquals("key-qwen", settings.getChannelApiKey("qwen"))
        // Saving a custom relay configuration also switches the activation mode to CUSTOM_API.
        assertEquals(ActivationMode.CUSTOM_API, saved.activationMetadata.mode)

        // A new chat: the miner key is refused, so the reordered qwen route with its new model answers.
        val events = runBlocking {
            // A fresh LlmClient call reads the saved routing. The miner route is refused, and the
            // call moves on to the qwen route with its new model.
            koin.get<LlmClient>().streamChat(ChatRequest(messages = listOf(ChatMessage.user("报价")))).toList()
        }
        // The text deltas, joined, show the model that answered, in the form "[model] 收到：prompt".
        assertEquals("[qwen-plus-x] 收到：报价", events.filterIsInstance<StreamEvent.TextDelta>().joinToString("") { it.text })
        val breaker = koin.get<RelayCircuitBreaker>()
        // The refused miner call left at least one health record in the breaker.
        assertTrue(breaker.healthSnapshots.value.isNotEmpty())

        node("重置熔断状态").performClick()
        // After the reset, the snapshot list is empty, not merely shows healthy routes.
        waitFor { breaker.healthSnapshots.value.isEmpty() }
        waitForText("已重置全部线路熔断与域名冷却状态")
    }

    @Test
    fun searchProviderKeySnappedThresholdsAndUpdateUrlAreSaved() {
        showAdmin()
        node("Tavily").performClick()
        node("联网搜索 API Key").performTextReplacement("tvly-key")
        // The slider values are snapped when saved: 123,456 becomes 120K here and 654,321 becomes
        // 650K, as the toast and the stored settings both show.
        tag("admin_soft_threshold").performSemanticsAction(SemanticsActions.SetProgress) { it(123_456f) }
        tag("admin_hard_threshold").performSemanticsAction(SemanticsActions.SetProgress) { it(654_321f) }
        node("保存压缩阈值").performClick()
        waitForText("压缩水位已更新为 软 120K / 硬 650K")
        // The provider and key chosen above are checked after this save.
        node("保存中转站配置").performClick()
        waitForText("中转站与多渠道容灾配置已保存")
        node("应用更新清单 URL").performTextReplacement("ftp://127.0.0.1/version.json")
        node("保存更新源 URL").performClick()
        waitForText("更新源 URL 必须以 http:// 或 https:// 开头")
        node("应用更新清单 URL").performTextReplacement("http://127.0.0.1:8/version.json")
        node("保存更新源 URL").performClick()
        waitForText("更新源 URL 已保存")

        val saved = runBlocking { settings.getCurrentSettings() }
        assertEquals(listOf(120_000, 650_000), listOf(saved.softThresholdTokens, saved.hardThresholdTokens))
        assertEquals(WebSearchProviderType.TAVILY, saved.webSearchProvider)
        assertEquals("tvly-key", settings.getWebSearchApiKey())
        assertEquals("http://127.0.0.1:8/version.json", saved.updateManifestUrl)
    }

    @Test
    fun configExportedWithKeysAndPassphraseImportsBackAndAWrongPassphraseIsRefused() {
        // The key is stored before the screen opens, so the export includes it.
        settings.setChannelApiKey("qwen", "key-qwen")
        showAdmin()
        node("导出配置").performClick()
        compose.onNodeWithText("加密口令").performTextReplacement("pass-1234")
        compose.onNodeWithText("生成 JSON").performClick()
        waitForText("复制 JSON")
        compose.onNodeWithText("复制 JSON").performClick()
        // The copy happens on the main looper, so waitFor idles the looper until the clipboard
        // holds the JSON.
        waitFor { clipboardText?.startsWith("{") == true }
        val exported = clipboardText!!
        // With a passphrase set, the key appears in the export only in encrypted form, never in
        // plain text.
        assertTrue(!exported.contains("key-qwen"))
        compose.onNodeWithText("关闭").performClick()

        // The key is cleared, so that only a successful import can bring it back.
        settings.setChannelApiKey("qwen", null)
        node("导入配置").performClick()
        compose.onNodeWithText("配置 JSON 内容").performTextReplacement(exported)
        compose.onNodeWithText("解密口令（若含加密密钥则必填）").performTextReplacement("wrong-pass")
        compose.onNodeWithText("确认导入").performClick()
        // A wrong passphrase fails with the exception's default message and writes nothing: the
        // key is still null afterwards.
        waitForText(ConfigDecryptionException.DEFAULT_MESSAGE)
        assertEquals(null, settings.getChannelApiKey("qwen"))

        compose.onNodeWithText("解密口令（若含加密密钥则必填）").performTextReplacement("pass-1234")
        compose.onNodeWithText("确认导入").performClick()
        // The success text carries the schema version after "v", so only its prefix is matched.
        waitForText("配置导入成功（schema v")
        assertEquals("key-qwen", settings.getChannelApiKey("qwen"))
    }

    @Test
    fun backupZipPickedAfterConfirmingIsQueuedForTheNextStart() {
        // A real backup zip from BackupManager is what the picker returns, so the restore path
        // validates a genuine archive.
        val backup = runBlocking { koin.get<BackupManager>().backupToPublicDownloads() }
        pickedFile = backup.localZipFile
        showAdmin()
        // The runner restores with restartAfterRestore = true, and the exit that would follow is
        // refused inside this block, so the test process keeps running.
        ProcessExitStandIn.refusingExit {
            node("从备份恢复").performClick()
            compose.onNodeWithText("选择备份文件").performClick()
            waitForText("备份已验证并暂存，下次启动时恢复")
        }
        // The backup was staged, not applied: a restore is pending for the next start.
        assertTrue(RestoreGeneration.isPending(koin.get<DataPaths>()))
    }

    @Test
    fun indexesRebuildInboxPauseAndBudgetSaveAndTheILinkLogIsViewedCopiedAndCleared() {
        runBlocking {
            val db = koin.get<DreamDatabase>()
            // One thread with one message, so the rebuild reports exactly 1 indexed message.
            val thread = db.threadDao().insert(ThreadEntity(updatedAt = 1))
            db.messageDao().insert(MessageEntity(threadId = thread, role = "user", content = "客厅刷墙报价", createdAt = 1))
        }
        // Recorded before the screen opens, so the log panel shows it as entry #1.
        rawLog.record(ILinkProtocolTrace("OUT", "ilink/bot/getupdates", 200, "{\"ret\":0}"))
        showAdmin()
        node("重建全文索引").performClick()
        waitForText("全文索引重建完成：已索引 1 条消息")

        node("暂停后台整理").performClick()
        waitForText("已暂停收件箱 Stage 2 后台整理")
        // A vision limit of 0 is saved as 1, as both the toast and the stored settings show.
        node("每日视觉图片上限").performTextReplacement("0")
        node("每日 Token 上限").performTextReplacement("200000")
        node("保存 Stage 2 预算上限").performClick()
        waitForText("Stage 2 预算上限已保存（每日图像 1 张 / 200000 tokens）")
        val saved = runBlocking { settings.getCurrentSettings() }
        // Pausing and the budget save both persist: paused is true, the image limit is 1 and the
        // token limit is 200,000.
        assertEquals(Triple(true, 1, 200_000), Triple(saved.inboxProcessingPaused, saved.stage2DailyVisionImageLimit, saved.stage2DailyTokenLimit))

        node("收件箱运维").performClick()
        compose.onNodeWithText("ilink/bot/getupdates", substring = true).assertExists()
        compose.onNodeWithText("复制全部").performClick()
        // The copy format is "#index [direction] path HTTP=status", then a newline, then the body.
        waitFor { clipboardText == "#1 [OUT] ilink/bot/getupdates HTTP=200\n{\"ret\":0}" }
        compose.onNodeWithText("清空").performClick()
        waitForText("暂无 iLink 调试记录")
        // Clearing on screen empties the shared buffer itself.
        assertTrue(rawLog.snapshotNewestFirst().isEmpty())
    }

    @Test
    fun relaySelfCheckAndTheSingleSearchAndImageProbesShowTheirResults() {
        // The routing and keys must be in place before the screen opens and the checks call the
        // relay.
        pointAtRelay()
        showAdmin()
        node("中转站能力自检").performClick()
        waitForText("流式文字对话：支持")
        // The summary toast appears only after the self-check dialog is closed.
        compose.onNodeWithText("关闭").performClick()
        waitForText("能力自检完成：")
        node("联网单测").performClick()
        waitForText("联网：支持")
        node("生图单测").performClick()
        waitForText("生图：支持")
    }
}
