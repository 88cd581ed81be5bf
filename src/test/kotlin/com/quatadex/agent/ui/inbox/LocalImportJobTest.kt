package com.quatadex.agent.ui.inbox

import android.app.Activity
import android.app.Application
import android.content.ClipData
import android.content.Intent
import android.net.Uri
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ApplicationProvider
import androidx.work.Configuration
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import com.quatadex.agent.app.di.chatModule
import com.quatadex.agent.app.di.compactionModule
import com.quatadex.agent.app.di.coreModule
import com.quatadex.agent.app.di.dataModule
import com.quatadex.agent.app.di.ilinkModule
import com.quatadex.agent.app.di.inboxModule
import com.quatadex.agent.app.di.kbModule
import com.quatadex.agent.app.di.llmModule
import com.quatadex.agent.app.di.logModule
import com.quatadex.agent.app.di.memoryModule
import com.quatadex.agent.app.di.toolsModule
import com.quatadex.agent.data.db.dao.InboxDao
import com.quatadex.agent.ui.theme.QuataDexTheme
import java.io.File
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.android.ext.koin.androidContext
import org.koin.core.context.GlobalContext
import org.koin.core.context.startKoin
import org.koin.core.context.stopKoin
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import stubs.AndroidKeyStoreStandIn

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class LocalImportJobTest {
    @get:Rule val compose = createAndroidComposeRule<ComponentActivity>()
    private val app: Application = ApplicationProvider.getApplicationContext()

    @Before
    fun startApp() {
        AndroidKeyStoreStandIn.install()
        WorkManagerTestInitHelper.initializeTestWorkManager(app, Configuration.Builder().setExecutor(SynchronousExecutor()).build())
        startKoin {
            androidContext(app)
            modules(coreModule, logModule, dataModule, llmModule, chatModule, compactionModule, memoryModule, kbModule, toolsModule, ilinkModule, inboxModule)
        }
    }

    @After
    fun stopApp() = stopKoin()

    @Test
    fun pickedDocumentsShowProgressAndReachTheInbox() {
        val koin = GlobalContext.get()
        val files = listOf("报价.txt" to "客厅吊顶 30 平", "备忘.txt" to "周六量房").map { (name, text) ->
            File(app.cacheDir, name).apply { writeText(text) }
        }
        val viewModel = LocalImportViewModel(koin.get(), koin.get())
        compose.setContent { QuataDexTheme { LocalImportScreen(onBack = {}, viewModel = viewModel) } }

        compose.onNodeWithTag(TEST_TAG_LOCAL_IMPORT_PICK_DOCS).performScrollTo().performClick()
        val activity = shadowOf(compose.activity)
        val request = activity.nextStartedActivityForResult
        val uris = files.map { Uri.fromFile(it) }
        val result = Intent().apply {
            clipData = ClipData.newRawUri("", uris[0]).apply { addItem(ClipData.Item(uris[1])) }
        }
        activity.receiveResult(request.intent, Activity.RESULT_OK, result)

        compose.waitUntil(10_000) { compose.onAllNodesWithTag(TEST_TAG_LOCAL_IMPORT_PROGRESS).fetchSemanticsNodes().isNotEmpty() }
        compose.waitUntil(10_000) { runBlocking { koin.get<InboxDao>().observeAll().first() }.size == 2 }
        assertEquals(
            setOf("客厅吊顶 30 平", "周六量房"),
            runBlocking { koin.get<InboxDao>().observeAll().first() }.map { File(it.mediaPath ?: "").takeIf(File::exists)?.readText() ?: it.rawText }.toSet(),
        )
    }
}
