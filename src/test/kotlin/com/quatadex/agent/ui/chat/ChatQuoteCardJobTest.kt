/*
 * Runs the quote card's actions on the real ChatScreen, with its ViewModel from uiModule and
 * quotes from quoteModule. It computes a quote with QuoteCalculateTool, then stores it in the
 * client's thread as a user request, an assistant tool call, the tool result and a reply. The card
 * renders from that thread. The test opens the details dialog and the PDF preview, and exports
 * Excel and PDF, reading each share chooser's MIME type from the next started activity. It then
 * marks the quote sent and checks both the disabled button and the stored flag. Each action waits
 * for its button to be enabled, because exports turn the buttons off while they run.
 */
package com.quatadex.agent.ui.chat

import android.app.Application
import android.content.Intent
import android.os.Looper
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.isNotEnabled
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ApplicationProvider
import com.quatadex.agent.app.di.chatModule
import com.quatadex.agent.app.di.compactionModule
import com.quatadex.agent.app.di.dataModule
import com.quatadex.agent.app.di.kbModule
import com.quatadex.agent.app.di.llmModule
import com.quatadex.agent.app.di.logModule
import com.quatadex.agent.app.di.memoryModule
import com.quatadex.agent.app.di.quoteModule
import com.quatadex.agent.app.di.toolsModule
import com.quatadex.agent.app.di.uiModule
import com.quatadex.agent.chat.ChatService
import com.quatadex.agent.core.CoreKoinRule
import com.quatadex.agent.core.settings.RelayRoutingConfig
import com.quatadex.agent.core.settings.SettingsRepository
import com.quatadex.agent.data.db.dao.MessageDao
import com.quatadex.agent.data.db.dao.QuoteDao
import com.quatadex.agent.data.db.entity.MessageEntity
import com.quatadex.agent.tools.ToolContext
import com.quatadex.agent.tools.builtin.QuoteCalculateTool
import com.quatadex.agent.tools.builtin.QuoteResultDisplay
import com.quatadex.agent.ui.components.TEST_TAG_BTN_QUOTE_DIALOG_CLOSE
import com.quatadex.agent.ui.components.TEST_TAG_BTN_QUOTE_EXPORT_EXCEL
import com.quatadex.agent.ui.components.TEST_TAG_BTN_QUOTE_MARK_SENT
import com.quatadex.agent.ui.components.TEST_TAG_BTN_QUOTE_PDF_DIALOG_CLOSE
import com.quatadex.agent.ui.components.TEST_TAG_BTN_QUOTE_PDF_PREVIEW
import com.quatadex.agent.ui.components.TEST_TAG_BTN_QUOTE_PREVIEW_DETAILS
import com.quatadex.agent.ui.components.TEST_TAG_BTN_QUOTE_SHARE_PDF
import com.quatadex.agent.ui.components.TEST_TAG_QUOTE_DETAILS_DIALOG
import com.quatadex.agent.ui.components.TEST_TAG_QUOTE_PDF_PREVIEW_DIALOG
import com.quatadex.agent.ui.theme.QuataDexTheme
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** Job 6: the quote card's actions on the real ChatScreen, its ViewModel from uiModule, quotes from quoteModule. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class, qualifiers = "h1200dp")
class ChatQuoteCardJobTest {
    /**
     * The modules a ChatScreen ViewModel and the quote tool need, started before the compose rule
     * by the chain below.
     */
    private val koin = CoreKoinRule(logModule, dataModule, llmModule, kbModule, memoryModule, compactionModule, chatModule, toolsModule, quoteModule, uiModule)
    private val compose = createComposeRule()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(koin).around(compose)

    /**
     * A getter, so each access reads the application of the test that is running.
     */
    private val app get() = ApplicationProvider.getApplicationContext<Application>()

    // The card's export buttons are off while an export runs.
    private fun tap(tag: String) {
        // Clicking before the button is enabled would do nothing, so the tap first waits for an
        // enabled node with that tag.
        waitFor { compose.onAllNodes(hasTestTag(tag) and isEnabled()).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithTag(tag).performScrollTo().performClick()
    }
    // The exports resume on the main looper, which the wait drives along.
    private fun waitFor(condition: () -> Boolean) = compose.waitUntil(10_000) { shadowOf(Looper.getMainLooper()).idle(); condition() }
    /**
     * Waits until at least one node carries the tag, idling the main looper on each poll.
     */
    private fun waitForTag(tag: String) = waitFor { compose.onAllNodesWithTag(tag).fetchSemanticsNodes().isNotEmpty() }

    /** The MIME type of the file that the next share chooser carries. */
    private fun nextSharedType(): String? {
        // Robolectric's shadow hands back started activities one at a time, so the wait polls
        // until the export has launched its chooser.
        var started: Intent? = null
        waitFor { started = shadowOf(app).nextStartedActivity; started != null }
        // The chooser wraps the real share intent in EXTRA_INTENT. Its type is the MIME type of
        // the shared file, and the result is null when no inner intent is present.
        return started!!.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)?.type
    }

    @Test
    fun quoteCardShowsDetailsPreviewsPdfExportsExcelSharesAndIsMarkedSent() {
        val chatService = koin.get<ChatService>()
        runBlocking {
            val settings = koin.get<SettingsRepository>()
            settings.update { it.copy(relayRouting = RelayRoutingConfig(hosts = listOf("http://127.0.0.1:9"))) }
            settings.setChannelApiKey("miner", "key-miner")
        }
        // Returns the new client and the thread created for it, destructured here.
        val (client, thread) = runBlocking { chatService.createClient("李女士", "滨江花园") }
        // The quote belongs to this client's thread, so the card appears on that thread's
        // ChatScreen.
        val ctx = ToolContext(threadId = thread.id, clientId = client.id, isGlobalThread = false, turnMessageId = 2)
        val items = Json.parseToJsonElement("""{"items":[{"name":"墙面乳胶漆","quantity":"40","unit":"㎡","laborUnitPrice":"12","materialUnitPrice":"18"}]}""") as JsonObject
        // The tool result's contentForModel is stored as the tool message below, and its display
        // holds the quoteId checked at the end.
        val result = runBlocking { koin.get<QuoteCalculateTool>().execute(items, ctx) }
        runBlocking {
            // The tool message's toolCallId "q1" matches the id in the assistant's toolCallsJson,
            // tying the result to the quote_calculate call that the card renders from.
            listOf(
                MessageEntity(threadId = thread.id, role = "user", content = "客厅刷漆报个价", createdAt = 1),
                MessageEntity(threadId = thread.id, role = "assistant", content = "", toolCallsJson = """[{"id":"q1","name":"quote_calculate","arguments":"{}"}]""", createdAt = 2),
                MessageEntity(threadId = thread.id, role = "tool", toolCallId = "q1", content = result.contentForModel, createdAt = 3),
                MessageEntity(threadId = thread.id, role = "assistant", content = "报价已算好", createdAt = 4),
            ).forEach { koin.get<MessageDao>().insert(it) }
        }
        compose.setContent { QuataDexTheme { ChatScreen(threadId = thread.id) } }
        // The card has rendered once its details button exists.
        waitForTag(TEST_TAG_BTN_QUOTE_PREVIEW_DETAILS)

        tap(TEST_TAG_BTN_QUOTE_PREVIEW_DETAILS)
        waitForTag(TEST_TAG_QUOTE_DETAILS_DIALOG)
        compose.onNodeWithTag(TEST_TAG_BTN_QUOTE_DIALOG_CLOSE).performClick()

        tap(TEST_TAG_BTN_QUOTE_PDF_PREVIEW)
        waitForTag(TEST_TAG_QUOTE_PDF_PREVIEW_DIALOG)
        // The quote's single page shows as an image (no render error).
        waitFor { compose.onAllNodesWithContentDescription("报价单第 1 页").fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithTag(TEST_TAG_BTN_QUOTE_PDF_DIALOG_CLOSE).performClick()

        tap(TEST_TAG_BTN_QUOTE_EXPORT_EXCEL)
        // The Excel export is shared as an .xlsx spreadsheet MIME type.
        assertEquals("application/vnd.openxmlformats-officedocument.spreadsheetml.sheet", nextSharedType())
        tap(TEST_TAG_BTN_QUOTE_SHARE_PDF)
        assertEquals("application/pdf", nextSharedType())

        // Marking sent is the last action, so the export buttons are no longer needed once it
        // runs.
        tap(TEST_TAG_BTN_QUOTE_MARK_SENT)
        // Marked sent, the card's button turns off.
        waitFor { compose.onAllNodes(hasTestTag(TEST_TAG_BTN_QUOTE_MARK_SENT) and isNotEnabled()).fetchSemanticsNodes().isNotEmpty() }
        // The display's quoteId is expected to be set for a computed quote. The stored quote must
        // now have sentToClient true.
        assertEquals(true, runBlocking { koin.get<QuoteDao>().getById((result.display as QuoteResultDisplay).quoteId!!) }?.sentToClient)
    }
}
