package com.quatadex.agent.ui.admin

import android.app.Application
import android.content.ClipboardManager
import android.content.Context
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
import org.robolectric.annotation.Config
import stubs.RelayStandIn

/** The admin jobs on the real AdminScreen, its ViewModel built as uiModule builds it, against the relay stand-in. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class AdminJobsTest {
    @get:Rule(order = 0)
    val koin = CoreKoinRule(llmModule)

    @get:Rule(order = 1)
    val compose = createComposeRule()

    private val relay = RelayStandIn(acceptedKeys = setOf("key-miner", "key-qwen", "key-grok", "key-image"))
    private val settings get() = koin.get<SettingsRepository>()
    private val rawLog = ILinkRawLogBuffer()

    @After
    fun closeRelay() = relay.close()

    private fun showAdmin(): AdminViewModel {
        val viewModel = AdminViewModel(
            settingsRepository = koin.get(),
            configManager = koin.get(),
            dispatchers = koin.get(),
            isDebugToolsAvailable = false,
            iLinkRawLogBuffer = rawLog,
            relaySelfCheckSource = koin.get(),
            circuitBreaker = koin.get(),
            hostSelector = koin.get(),
            compatAdapter = koin.get(),
        )
        compose.setContent { QuataDexTheme { AdminScreen(onBack = {}, onNavigateToMemoryAdmin = {}, viewModel = viewModel) } }
        compose.waitForIdle()
        return viewModel
    }

    private fun node(text: String): SemanticsNodeInteraction = compose.onNodeWithText(text, substring = true).performScrollTo()
    private fun tag(tag: String): SemanticsNodeInteraction = compose.onNodeWithTag(tag).performScrollTo()
    private fun waitFor(condition: () -> Boolean) = compose.waitUntil(10_000) { condition() }
    private fun waitForText(text: String) = waitFor { compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }

    @Test
    fun relayRoutingSavedOnTheScreenCarriesTheNextChatAndBreakersReset() {
        showAdmin()
        node("一键填入随想标准档").performClick()
        val deadHost = "http://127.0.0.1:${ServerSocket(0).use { it.localPort }}"
        node("主节点 Base URL（首选）").performTextReplacement(relay.baseUrl)
        node("备用节点 Base URL（自动切换）").performTextReplacement(deadHost)
        tag("admin_channel_key_miner").performTextReplacement("revoked-key")
        tag("admin_channel_key_qwen").performTextReplacement("key-qwen")
        compose.onAllNodesWithContentDescription("上移顺位")[2].performScrollTo().performClick()
        tag("admin_route_model_1").performTextReplacement("qwen-plus-x")
        tag("admin_route_enabled_2").performClick()
        node("保存中转站配置").performClick()
        waitForText("中转站与多渠道容灾配置已保存")

        val saved = runBlocking { settings.getCurrentSettings() }
        assertEquals(listOf(relay.baseUrl, deadHost), saved.relayRouting.hosts)
        assertEquals(
            listOf("route_miner_mimo" to true, "route_qwen_flash" to true, "route_gpt_terra" to false),
            saved.relayRouting.activeProfile().routes.map { it.id to it.enabled },
        )
        assertEquals("key-qwen", settings.getChannelApiKey("qwen"))
        assertEquals(ActivationMode.CUSTOM_API, saved.activationMetadata.mode)

        // A new chat: the miner key is refused, so the reordered qwen route with its new model answers.
        val events = runBlocking {
            koin.get<LlmClient>().streamChat(ChatRequest(messages = listOf(ChatMessage.user("报价")))).toList()
        }
        assertEquals("[qwen-plus-x] 收到：报价", events.filterIsInstance<StreamEvent.TextDelta>().joinToString("") { it.text })
        val breaker = koin.get<RelayCircuitBreaker>()
        assertTrue(breaker.healthSnapshots.value.isNotEmpty())

        node("重置熔断状态").performClick()
        waitFor { breaker.healthSnapshots.value.isEmpty() }
        waitForText("已重置全部线路熔断与域名冷却状态")
    }
}
