/*
 * Drives the app from a cold start under StartRunner and checks what a user and the startup work
 * see. The AppStart rule launches MainActivity, either plain or with an intent, and exposes the
 * application. The empty Compose rule only finds and acts on nodes of whichever activity is
 * showing. Screens are recognised by marker strings: `at` waits until one marker is present and
 * the previous screen's marker is gone, and `visit` chains open, wait, optional nested checks,
 * back and wait. The startup test reads Koin's global context and WorkManager directly once the
 * startup work has finished.
 */
package com.quatadex.agent.app

import android.app.NotificationManager
import android.content.Intent
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.work.WorkInfo
import androidx.work.WorkManager
import com.quatadex.agent.core.log.CrashHandler
import com.quatadex.agent.core.storage.WeeklyBackupWorker
import com.quatadex.agent.inbox.ilink.ILinkNotificationHelper
import com.quatadex.agent.inbox.ilink.ILinkStateRepository
import com.quatadex.agent.inbox.stage2.InboxWorker
import com.quatadex.agent.kb.PathPolicy
import com.quatadex.agent.kb.Workspace
import com.quatadex.agent.ui.drawer.TEST_TAG_DRAWER_BATCH_IMPORT
import com.quatadex.agent.ui.drawer.TEST_TAG_DRAWER_INBOX_BAR
import com.quatadex.agent.ui.drawer.TEST_TAG_DRAWER_SETTINGS
import com.quatadex.agent.ui.drawer.TEST_TAG_DRAWER_SKETCH_STUDIO
import com.quatadex.agent.ui.navigation.TEST_TAG_BANNER_ILINK_EXPIRED
import com.quatadex.agent.ui.settings.SettingsViewModel
import com.quatadex.agent.ui.settings.TEST_TAG_INPUT_ADMIN_PASSWORD
import com.quatadex.agent.ui.settings.TEST_TAG_INPUT_ADMIN_PASSWORD_CONFIRM
import com.quatadex.agent.ui.settings.TEST_TAG_ROW_VERSION
import java.io.File
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import org.robolectric.annotation.Config
import org.robolectric.annotation.experimental.LazyApplication
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad

/** Issue 17's jobs from the start: DreamApp from the manifest, then MainActivity. */
@RunWith(StartRunner::class)
@LazyApplication(LazyLoad.ON)
class StartJobsTest {
    /**
     * Outer rule of the chain, so it wraps the Compose rule: its setup runs first and its teardown
     * runs last.
     */
    private val start = AppStart()
    /**
     * Launches nothing itself; every test starts its activity through start.launch and then finds
     * nodes in it.
     */
    private val compose = createEmptyComposeRule()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(start).around(compose)

    /**
     * The brackets make shows() match a content description instead of visible text; they are
     * trimmed before the lookup. It is the same description that fromDrawer clicks to open the
     * drawer.
     */
    private val chat = "[打开客户列表]"
    private val weChatBind = "微信连接"

    /**
     * Counts matching nodes instead of asserting a single one, so it returns false rather than
     * failing while a screen is absent, and it tolerates several matches.
     */
    private fun shows(marker: String) = if (marker.startsWith("[")) {
        compose.onAllNodesWithContentDescription(marker.trim('[', ']')).fetchSemanticsNodes().isNotEmpty()
    } else {
        compose.onAllNodesWithText(marker).fetchSemanticsNodes().isNotEmpty()
    }

    /**
     * Waits up to 15 s. Requiring the old marker to be gone keeps a transition, where both screens
     * are briefly in the tree, from counting as arrival. A timeout fails the test.
     */
    private fun at(marker: String, left: String) = compose.waitUntil(15_000) { shows(marker) && !shows(left) }

    /**
     * By default the node is scrolled into view first; the dialog buttons here are clicked with
     * scroll off.
     */
    private fun click(text: String, scroll: Boolean = true) {
        compose.onNodeWithText(text).apply { if (scroll) performScrollTo() }.performClick()
    }

    @Test
    @Config(qualifiers = "h900dp")
    fun launchShowsChatAndActivationThenEveryOfferedRouteOpensAndBackReturns() {
        // launch() returns a controller, and get() yields the running MainActivity.
        val activity = start.launch().get()
        // Back goes through the dispatcher, so the app's own back callbacks decide where it lands.
        val back = { activity.onBackPressedDispatcher.onBackPressed() }
        // Opens [to] from [from], runs [inside] there, and goes back.
        fun visit(from: String, to: String, open: () -> Unit, inside: () -> Unit = {}) {
            // Nested visits run inside [inside] with [to] as their [from], so each level must
            // return to the screen it started from before the outer back fires.
            open(); at(to, from); inside(); back(); at(from, to)
        }
        // The drawer stays open when back returns to the chat.
        fun fromDrawer(tag: String): () -> Unit = {
            if (runCatching { compose.onNodeWithTag(tag).assertIsDisplayed() }.isFailure) {
                // The drawer is opened only when the entry is not displayed. waitForIdle lets the
                // drawer settle before the tag is clicked.
                compose.onNodeWithContentDescription("打开客户列表").performClick()
                compose.waitForIdle()
            }
            compose.onNodeWithTag(tag).performClick()
        }

        // No relay yet: the first launch opens the activation dialog over the chat screen.
        compose.waitUntil(15_000) { shows("稍后再说") }
        // The dialog button is clicked without scrolling; at() then waits until the dialog text
        // has left.
        click("稍后再说", scroll = false)
        at(chat, "稍后再说")

        // Each drawer entry is judged by one text its screen shows. Batch import and the settings
        // import row both expect the same folder-picker marker.
        visit(chat, "收件箱", fromDrawer(TEST_TAG_DRAWER_INBOX_BAR))
        visit(chat, "选择文件夹", fromDrawer(TEST_TAG_DRAWER_BATCH_IMPORT))
        visit(chat, "画装修意向图", fromDrawer(TEST_TAG_DRAWER_SKETCH_STUDIO))
        // A text on the settings screen serves as its marker for the nested visits.
        val settings = "微信收件后台服务"
        visit(chat, settings, fromDrawer(TEST_TAG_DRAWER_SETTINGS)) {
            visit(settings, weChatBind, { click("微信绑定") })
            visit(settings, "选择文件夹", { click("导入本地文件") })
            visit(settings, "一、怎么和助手对话最出效果", { click("用户指南") })
            visit(settings, "记忆管理", {
                // Taps the version row the number of times SettingsViewModel requires, scrolling
                // to it before each tap; the next line waits for the admin password setup to
                // appear.
                repeat(SettingsViewModel.REQUIRED_VERSION_TAPS) { compose.onNodeWithTag(TEST_TAG_ROW_VERSION).performScrollTo().performClick() }
                compose.waitUntil(10_000) { shows("设置管理员密码") }
                // The same value goes into both fields. Submitting is expected to land on memory
                // management.
                compose.onNodeWithTag(TEST_TAG_INPUT_ADMIN_PASSWORD).performTextInput("tile-2026")
                compose.onNodeWithTag(TEST_TAG_INPUT_ADMIN_PASSWORD_CONFIRM).performTextInput("tile-2026")
                click("设置并进入", scroll = false)
            }) {
                // One level deeper: memory management's entry opens the fact manager, and back
                // returns to memory management.
                visit("记忆管理", "记忆与事实管理", { click("记忆管理") })
            }
        }

        // An expired WeChat login puts the banner above the chat; it opens WeChat bind.
        runBlocking { GlobalContext.get().get<ILinkStateRepository>().markSessionExpired() }
        // The session is marked expired through the repository in Koin's global context. The
        // banner text appearing shows that the chat screen follows that state.
        compose.waitUntil(10_000) { compose.onAllNodesWithText("微信登录已过期，请重新绑定").fetchSemanticsNodes().isNotEmpty() }
        visit(chat, weChatBind, { compose.onNodeWithTag(TEST_TAG_BANNER_ILINK_EXPIRED).performClick() })
    }

    @Test
    fun aNotificationTapOpensWeChatBindAtLaunchAndWhileRunning() {
        // The extra that a notification tap carries.
        val tap = Intent(start.app, MainActivity::class.java).putExtra(ILinkNotificationHelper.EXTRA_OPEN_WECHAT_BIND, true)
        // Intent(tap) copies the intent, so launch and newIntent each get their own instance.
        val controller = start.launch(Intent(tap))
        at(weChatBind, chat)
        // Back from the bind screen lands on the chat, so the extra opened bind on top of the
        // chat.
        controller.get().onBackPressedDispatcher.onBackPressed()
        at(chat, weChatBind)

        // Delivered to the already running activity, the same extra opens bind again.
        controller.newIntent(Intent(tap))
        at(weChatBind, chat)
    }

    @Test
    fun startupWorkCreatesChannelsSetsUpTheWorkspaceSchedulesBackupAndEnqueuesStage2() {
        // Blocks until the application's startup work is done, so every check below reads finished
        // state.
        start.awaitStartupWork()
        // The crash handler has replaced the default uncaught-exception handler.
        assertTrue(Thread.getDefaultUncaughtExceptionHandler() is CrashHandler)
        val notifications = start.app.getSystemService(NotificationManager::class.java)!!
        assertNotNull(notifications.getNotificationChannel(ILinkNotificationHelper.CHANNEL_ID_SERVICE))
        assertNotNull(notifications.getNotificationChannel(ILinkNotificationHelper.CHANNEL_ID_ALERT))
        val workspace = GlobalContext.get().get<Workspace>().rootDir
        // Checks that each of PathPolicy's preset directories exists under the workspace root.
        assertTrue(PathPolicy.PRESET_DIRS.all { File(workspace, it).isDirectory })

        val work = WorkManager.getInstance(start.app)
        // single() requires exactly one work entry under the unique name, so a duplicate enqueue
        // would fail here.
        val backup = work.getWorkInfosForUniqueWork(WeeklyBackupWorker.UNIQUE_WORK_NAME).get().single()
        // The backup repeats every 12 hours, which is 43,200,000 ms.
        assertEquals(TimeUnit.HOURS.toMillis(12), backup.periodicityInfo?.repeatIntervalMillis)
        // The stage-2 inbox work is waiting to run, not running or finished.
        assertEquals(WorkInfo.State.ENQUEUED, work.getWorkInfosForUniqueWork(InboxWorker.UNIQUE_WORK_NAME).get().single().state)
    }
}
