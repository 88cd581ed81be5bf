/*
 * Tests ActivationDialog by itself: the paste button, the error text, and whether the PIN field is
 * shown. Koin starts with coreModule before each test and stops after it, so each test gets a
 * fresh ActivationManager. The first test sends the dialog's submit to the real manager and shows
 * any ActivationException message. The second test only checks the dialog's local hints and
 * fields.
 */
package com.quatadex.agent.ui.components

import android.app.Application
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.assertTextContains
import androidx.compose.ui.test.assertTextEquals
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import com.quatadex.agent.app.di.coreModule
import com.quatadex.agent.core.activation.ActivationException
import com.quatadex.agent.core.activation.ActivationManager
import com.quatadex.agent.core.activation.QuotaSnapshot
import com.quatadex.agent.core.settings.FontSizeTier
import com.quatadex.agent.ui.theme.QuataDexTheme
import kotlinx.coroutines.launch
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.android.ext.koin.androidContext
import org.koin.core.context.GlobalContext
import org.koin.core.context.startKoin
import org.koin.core.context.stopKoin
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class ActivationDialogTest {
    @get:Rule
    val compose = createComposeRule()

    private val app = ApplicationProvider.getApplicationContext<Application>()

    /**
     * startKoin fails if a global Koin is already running, so it is paired with stopKoin after
     * every test.
     */
    @Before
    fun startApp() {
        startKoin {
            androidContext(app)
            modules(coreModule)
        }
    }

    @After
    fun stopApp() = stopKoin()

    /**
     * Pastes a padded code of an unrecognized form and expects the manager's refusal message in
     * the dialog.
     */
    @Test
    fun pastedCodeOfUnknownFormatShowsTheRefusalOfActivationManager() {
        val manager = GlobalContext.get().get<ActivationManager>()
        (app.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager)
            .setPrimaryClip(ClipData.newPlainText("code", "  QDX9-7F3A-22  "))
        compose.setContent {
            var error by remember { mutableStateOf<String?>(null) }
            val scope = rememberCoroutineScope()
            // Dark theme and the large font tier are turned on here.
            QuataDexTheme(darkTheme = true, fontSizeMultiplier = FontSizeTier.LARGE.multiplier) {
                ActivationDialog(
                    quotaSnapshot = QuotaSnapshot(),
                    isActivating = false,
                    errorMessage = error,
                    isFirstLaunchPrompt = true,
                    onDismiss = {},
                    onSubmit = { code, pin ->
                        scope.launch {
                            // A successful activation clears the error; an ActivationException
                            // shows its message. Other exceptions are not caught here.
                            error = try {
                                manager.activate(code, pin)
                                null
                            } catch (e: ActivationException) {
                                e.message
                            }
                        }
                    },
                    onClearError = { error = null },
                )
            }
        }

        compose.onNodeWithTag(TEST_TAG_BTN_PASTE_ACTIVATION_CODE).performClick()
        compose.onNodeWithTag(TEST_TAG_INPUT_ACTIVATION_CODE).assertTextContains("QDX9-7F3A-22")
        // This code does not make the PIN field appear.
        compose.onAllNodesWithTag(TEST_TAG_INPUT_ACTIVATION_PIN).assertCountEquals(0)
        compose.onNodeWithTag(TEST_TAG_BTN_SUBMIT_ACTIVATION).performClick()
        // activate runs in a coroutine, so the error text shows up some time after the click.
        compose.waitUntil(5_000) {
            compose.onAllNodesWithTag(TEST_TAG_TEXT_ACTIVATION_ERROR).fetchSemanticsNodes().isNotEmpty()
        }
        compose.onNodeWithTag(TEST_TAG_TEXT_ACTIVATION_ERROR)
            .assertTextEquals("无法识别该激活码格式，请粘贴以 DFM1- 开头的测试激活码")
    }

    /**
     * Checks the empty-clipboard hint, and that typing a code of a PIN-bearing form clears it and
     * shows the PIN field.
     */
    @Test
    fun emptyClipboardGivesAHintAndAPinCodeShowsThePinField() {
        compose.setContent {
            QuataDexTheme {
                ActivationDialog(quotaSnapshot = QuotaSnapshot(), isActivating = false, errorMessage = null, onDismiss = {}, onSubmit = { _, _ -> })
            }
        }
        compose.onNodeWithTag(TEST_TAG_BTN_PASTE_ACTIVATION_CODE).performClick()
        compose.onNodeWithTag(TEST_TAG_TEXT_ACTIVATION_ERROR).assertTextEquals("剪贴板为空，请先去微信复制我发给你的激活码")

        compose.onNodeWithTag(TEST_TAG_INPUT_ACTIVATION_CODE).performTextInput("DFM1P-abc123")
        // Typing into the code field removes the earlier paste hint.
        compose.onAllNodesWithTag(TEST_TAG_TEXT_ACTIVATION_ERROR).assertCountEquals(0)
        compose.onNodeWithTag(TEST_TAG_INPUT_ACTIVATION_PIN).assertExists()
    }
}
