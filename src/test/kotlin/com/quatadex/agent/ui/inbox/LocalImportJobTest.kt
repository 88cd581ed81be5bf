/*
 * Imports files into the inbox through the local import screen. It uses the documents provider
 * FolderDocumentsProvider and answers the picker activities through Robolectric. A folder pick
 * brings in every file in the tree, nested ones included, and a later document pick brings in one
 * more file. Each import is confirmed by the progress card before the test checks that the three
 * file contents reach the inbox.
 */
package com.quatadex.agent.ui.inbox

import android.app.Activity
import android.app.Application
import android.content.Intent
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithTag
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
import com.quatadex.agent.app.di.ilinkModule
import com.quatadex.agent.app.di.inboxModule
import com.quatadex.agent.app.di.kbModule
import com.quatadex.agent.app.di.llmModule
import com.quatadex.agent.app.di.logModule
import com.quatadex.agent.app.di.memoryModule
import com.quatadex.agent.app.di.toolsModule
import com.quatadex.agent.app.di.uiModule
import com.quatadex.agent.core.CoreKoinRule
import com.quatadex.agent.data.db.dao.InboxDao
import com.quatadex.agent.ui.theme.QuataDexTheme
import java.io.File
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import stubs.FolderDocumentsProvider

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class LocalImportJobTest {
    /**
     * uiModule is included here, so the screen resolves its own dependencies from Koin.
     */
    @get:Rule(order = 0) val koin = CoreKoinRule(logModule, dataModule, llmModule, chatModule, compactionModule, memoryModule, kbModule, toolsModule, ilinkModule, inboxModule, uiModule)
    /**
     * An activity rule is used so the pickers the screen starts can be read from, and answered
     * through, its shadow activity.
     */
    @get:Rule(order = 1) val compose = createAndroidComposeRule<ComponentActivity>()
    private val app: Application = ApplicationProvider.getApplicationContext()

    @Before
    fun startWork() {
        // Imports go through WorkManager, so the synchronous test setup is in place before the
        // screen starts any work.
        WorkManagerTestInitHelper.initializeTestWorkManager(app, Configuration.Builder().setExecutor(SynchronousExecutor()).build())
    }

    @Test
    fun aPickedFolderAndPickedDocumentsShowProgressAndReachTheInbox() {
        val inboxDao = GlobalContext.get().get<InboxDao>()
        // The tree holds one top-level file and one in the subfolder 现场, so the folder pick counts
        // 2 files.
        val folder = File(app.cacheDir, "装修资料").apply { mkdirs() }
        File(folder, "报价.txt").writeText("客厅吊顶 30 平")
        File(folder, "现场").mkdirs()
        File(folder, "现场/备忘.txt").writeText("周六量房")
        // The provider serves this folder and returns the tree URI that the folder picker hands
        // back.
        val tree = FolderDocumentsProvider.install(folder)
        compose.setContent { QuataDexTheme { LocalImportScreen(onBack = {}) } }
        val activity = shadowOf(compose.activity)

        /** Picks through [tag], answered with [result]; the progress card counts the [count] files it brings in. */
        fun pick(tag: String, result: Intent, count: Int) {
            // Tapping the pick button starts the picker activity, which the shadow records instead
            // of launching.
            compose.onNodeWithTag(tag).performScrollTo().performClick()
            // Answers the recorded picker request with RESULT_OK and the given data, as if the
            // user had chosen it.
            activity.receiveResult(activity.nextStartedActivityForResult.intent, Activity.RESULT_OK, result)
            compose.waitUntil(10_000) { compose.onAllNodesWithText("已处理 $count / $count").fetchSemanticsNodes().isNotEmpty() }
            // Matched as a substring, because the summary continues after the added count.
            compose.onNodeWithText("已加入 $count，", substring = true).assertExists()
        }
        pick(TEST_TAG_LOCAL_IMPORT_PICK_FOLDER, Intent().setData(tree), 2)
        // The file is written after the folder import, so the document pick adds exactly 1 new
        // item.
        File(folder, "清单.txt").writeText("瓷砖 20 箱")
        pick(TEST_TAG_LOCAL_IMPORT_PICK_DOCS, Intent().setData(FolderDocumentsProvider.documentUri("清单.txt")), 1)
        // Each inbox row is read from its media file when that file exists, and from its raw text
        // otherwise. The set must hold all three written contents.
        assertEquals(
            setOf("客厅吊顶 30 平", "周六量房", "瓷砖 20 箱"),
            runBlocking { inboxDao.observeAll().first() }.map { File(it.mediaPath ?: "").takeIf(File::exists)?.readText() ?: it.rawText }.toSet(),
        )
    }
}
