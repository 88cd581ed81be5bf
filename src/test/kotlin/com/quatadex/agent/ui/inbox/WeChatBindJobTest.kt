/*
 * Walks through binding WeChat on the bind screen against the local ILinkStandIn server, with Koin
 * started by hand for each test. The test generates a QR code, saves it and submits a verification
 * code, then checks that the binding is active, the guide message was sent and the receiver
 * service was started. It then unbinds and checks that each keep-alive button opens its system
 * settings page.
 */
package com.quatadex.agent.ui.inbox

import android.Manifest
import android.app.Application
import android.provider.Settings
import androidx.compose.ui.test.junit4.v2.createComposeRule
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import com.quatadex.agent.app.di.coreModule
import com.quatadex.agent.app.di.dataModule
import com.quatadex.agent.app.di.ilinkModule
import com.quatadex.agent.app.di.logModule
import com.quatadex.agent.app.di.uiModule
import com.quatadex.agent.core.security.SecretStore
import com.quatadex.agent.inbox.ilink.ILinkReceiverService
import com.quatadex.agent.inbox.ilink.ILinkStateRepository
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
        // The keystore replacement is installed before Koin starts and builds the modules.
        AndroidKeyStoreStandIn.install()
        startKoin { androidContext(app); modules(coreModule, logModule, dataModule, ilinkModule, uiModule) }
    }

    @After
    fun stopApp() {
        stopKoin()
        server.close()
    }

    /**
     * Matches text as a substring, so status texts with extra wording still count.
     */
    private fun waitForText(text: String) = compose.waitUntil(10_000) {
        compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()
    }

    @Test
    fun qrShowsThenAVerifiedConfirmBindsSendsTheGuideSavesTheQrUnbindsAndOpensKeepAliveSettings() {
        // Points the API base URL at the local server before the screen is composed.
        GlobalContext.get().get<SecretStore>().put("ilink_api_base_url", server.baseUrl)
        val repository = GlobalContext.get().get<ILinkStateRepository>()
        compose.setContent { QuataDexTheme { WeChatBindScreen(onBack = {}) } }

        compose.onNodeWithTag(TEST_TAG_BTN_GENERATE_QR).performScrollTo().performClick()
        compose.waitUntil(10_000) { compose.onAllNodesWithTag(TEST_TAG_IMG_WECHAT_QR).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithTag(TEST_TAG_BTN_SAVE_QR).performScrollTo().performClick()
        waitForText("二维码已保存到相册")

        // Exactly one QR code must have been issued; the server hands out the verification code
        // that the user has to type in, then confirms the scan.
        val qr = server.qrCodes().single()
        val code = server.askVerifyCode(qr)
        server.confirm(qr, userId = "owner")
        compose.waitUntil(10_000) { compose.onAllNodesWithTag(TEST_TAG_INPUT_QR_VERIFY_CODE).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithTag(TEST_TAG_INPUT_QR_VERIFY_CODE).performTextInput(code)
        compose.onNodeWithTag(TEST_TAG_BTN_SUBMIT_VERIFY_CODE).performScrollTo().performClick()
        waitForText("连接成功")
        // After the code is accepted, the stored binding is bound and active.
        assertTrue(runBlocking { repository.getState() }.isBoundAndActive)
        // Binding sends exactly one text, and it starts with the bound-success guide.
        assertTrue(server.sentTexts().single().startsWith("DreamFlutter Mobile 微信收件 Bot 已绑定成功"))
        // A successful binding starts the receiver service with its start action.
        assertEquals(ILinkReceiverService.ACTION_START, shadowOf(app).nextStartedService.action)

        compose.onNodeWithTag(TEST_TAG_BTN_UNBIND_WECHAT).performScrollTo().performClick()
        waitForText("已解绑")
        // Unbinding removes the stored bot token.
        assertEquals(null, repository.getBotToken())

        // With notification permission granted, the notification button is expected to open the
        // app's notification settings page.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        // nextStartedActivity removes the intent it returns, so each assertion sees only the
        // activity started by that tap.
        mapOf(
            TEST_TAG_BTN_REQ_NOTIFICATION to Settings.ACTION_APP_NOTIFICATION_SETTINGS,
            TEST_TAG_BTN_REQ_BATTERY to Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS,
            TEST_TAG_BTN_REQ_AUTOSTART to Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
        ).forEach { (tag, page) ->
            compose.onNodeWithTag(tag).performScrollTo().performClick()
            assertEquals(page, shadowOf(app).nextStartedActivity.action)
        }
    }
}
