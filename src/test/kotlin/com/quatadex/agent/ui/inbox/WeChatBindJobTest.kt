package com.quatadex.agent.ui.inbox

import android.app.Application
import android.provider.Settings
import androidx.compose.ui.test.junit4.v2.createComposeRule
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ApplicationProvider
import com.quatadex.agent.app.di.coreModule
import com.quatadex.agent.app.di.dataModule
import com.quatadex.agent.app.di.ilinkModule
import com.quatadex.agent.app.di.logModule
import com.quatadex.agent.core.security.SecretStore
import com.quatadex.agent.inbox.ilink.ILinkStateRepository
import com.quatadex.agent.inbox.ilink.QrCodeBitmapRenderer
import com.quatadex.agent.inbox.ilink.QrGallerySaver
import com.quatadex.agent.ui.theme.QuataDexTheme
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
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
import stubs.ILinkStandIn

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class WeChatBindJobTest {
    @get:Rule val compose = createComposeRule()
    private val app: Application = ApplicationProvider.getApplicationContext()
    private lateinit var server: ILinkStandIn

    @Before
    fun startApp() {
        server = ILinkStandIn()
        AndroidKeyStoreStandIn.install()
        startKoin { androidContext(app); modules(coreModule, logModule, dataModule, ilinkModule) }
    }

    @After
    fun stopApp() {
        stopKoin()
        server.close()
    }

    /** Built with the arguments UiModule gives it (UiModule waits for the admin and settings screens). */
    private fun viewModel(): WeChatBindViewModel {
        val koin = GlobalContext.get()
        val saver = koin.get<QrGallerySaver>()
        return WeChatBindViewModel(
            koin.get(), koin.get(), koin.get(), koin.get(), koin.get(),
            object : QrGallerySaveAction {
                override suspend fun saveQrContent(qrContent: String): Result<String> =
                    saver.saveToPictures(QrCodeBitmapRenderer.renderBitmap(qrContent), 1L).map { "Pictures/DreamFlutterMobile" }
            },
            koin.get(), koin.get(), koin.get(),
        )
    }

    private fun waitForText(text: String) = compose.waitUntil(10_000) {
        compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()
    }

    @Test
    fun qrShowsThenConfirmBindsSendsTheGuideSavesTheQrUnbindsAndOpensKeepAliveSettings() {
        GlobalContext.get().get<SecretStore>().put("ilink_api_base_url", server.baseUrl)
        val repository = GlobalContext.get().get<ILinkStateRepository>()
        compose.setContent { QuataDexTheme { WeChatBindScreen(onBack = {}, viewModel = viewModel()) } }

        compose.onNodeWithTag(TEST_TAG_BTN_GENERATE_QR).performScrollTo().performClick()
        compose.waitUntil(10_000) { compose.onAllNodesWithTag(TEST_TAG_IMG_WECHAT_QR).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithTag(TEST_TAG_BTN_SAVE_QR).performScrollTo().performClick()
        waitForText("二维码已保存到相册")

        server.confirm(server.qrCodes().single(), userId = "owner")
        waitForText("连接成功")
        assertTrue(runBlocking { repository.getState() }.isBoundAndActive)
        assertTrue(server.sentTexts().single().startsWith("DreamFlutter Mobile 微信收件 Bot 已绑定成功"))

        compose.onNodeWithTag(TEST_TAG_BTN_UNBIND_WECHAT).performScrollTo().performClick()
        waitForText("已解绑")
        assertEquals(null, repository.getBotToken())

        compose.onNodeWithTag(TEST_TAG_BTN_REQ_BATTERY).performScrollTo().performClick()
        assertEquals(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS, shadowOf(app).nextStartedActivity.action)
    }
}
