/*
 * Drives the user guide screen: its section headings and scenario examples, the copy button that
 * writes a prompt to the system clipboard, and the back button. The second test renders
 * UserGuideContent directly and checks that only the first how-to row starts expanded and that
 * tapping another header expands it.
 */
package com.quatadex.agent.ui.guide

import android.app.Application
import android.content.ClipboardManager
import android.content.Context
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ApplicationProvider
import com.quatadex.agent.ui.theme.QuataDexTheme
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class UserGuideScreenTest {
    @get:Rule
    val compose = createComposeRule()

    @Test
    fun guideShowsSectionsAndExamplesCopiesThePromptAndGoesBack() {
        // Counts onBack calls, so the test can check that the back button fires exactly once.
        var backCalls = 0
        compose.setContent { QuataDexTheme { UserGuideScreen(onBack = { backCalls++ }) } }

        compose.onNodeWithText("一、怎么和助手对话最出效果").assertIsDisplayed()
        // Later sections lie below the first screen, so they are scrolled into view before the
        // displayed check.
        compose.onNodeWithText("五、遇到问题怎么排查解决").performScrollTo().assertIsDisplayed()
        compose.onNodeWithText("场景 1：客户嫌贵，要马上回复微信").performScrollTo().assertIsDisplayed()

        // The copy button puts the bare recommended prompt, without its on-screen prefix, on the clipboard.
        compose.onAllNodesWithText("复制范例去问")[0].performScrollTo().performClick()
        // Reads the clipboard that Robolectric keeps for the application context.
        val clipboard = ApplicationProvider.getApplicationContext<Application>()
            .getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        assertEquals(PROMPT_EXAMPLES_FIRST_STRONG, clipboard.primaryClip?.getItemAt(0)?.text.toString())

        compose.onNodeWithTag(TEST_TAG_BTN_USER_GUIDE_BACK).performClick()
        assertEquals(1, backCalls)
    }

    @Test
    fun onlyTheFirstHowToRowStartsOpenAndATapOpensAnother() {
        // The no-op copy handler keeps the clipboard out of this test, which only checks expanding
        // and collapsing.
        compose.setContent { QuataDexTheme { UserGuideContent(onBack = {}, onCopyPrompt = {}) } }

        // The first row's body is visible from the start, while the body of the row tapped below
        // is not composed until its header is tapped.
        compose.onNodeWithText("进「报价单」", substring = true).assertExists()
        compose.onNodeWithText("删除客户、记录、预算等操作", substring = true).assertDoesNotExist()
        compose.onNodeWithText("删除会自动确认").performScrollTo().performClick()
        compose.onNodeWithText("删除客户、记录、预算等操作", substring = true).assertExists()
    }

    private companion object {
        /**
         * The exact text the first copy button is expected to put on the clipboard.
         */
        const val PROMPT_EXAMPLES_FIRST_STRONG =
            "张总觉得 800×800 贴砖人工 68 元/平比外面贵，其实我们含了基层找平、水平校平和空鼓包修。请给我 3 条语气真诚、不卑不亢、能直接发微信的回复。"
    }
}
