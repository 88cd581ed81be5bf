/*
 * Checks that ActivationManager refuses empty, malformed and well-shaped activation codes with
 * ActivationException. It also checks that both the stored settings and the quota snapshot stay in
 * the unconfigured mode afterwards.
 */
package com.quatadex.agent.core.activation

import android.app.Application
import com.quatadex.agent.core.CoreKoinRule
import com.quatadex.agent.core.settings.SettingsRepository
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class ActivationManagerTest {
    @get:Rule
    val koin = CoreKoinRule()

    /**
     * Looks up the manager, runs activate and returns the exception's message. assertThrows fails
     * the test if no ActivationException is thrown.
     */
    private fun refusal(code: String): String? {
        val manager = koin.get<ActivationManager>()
        return assertThrows(ActivationException::class.java) { runBlocking { manager.activate(code) } }.message
    }

    @Test
    fun emptyAndUnknownCodesAreRefusedAndNothingIsActivated() = runBlocking {
        // A code of whitespace only counts as empty.
        assertEquals("请先粘贴激活码或选择激活二维码图片", refusal("  "))
        assertEquals("无法识别该激活码格式，请粘贴以 DFM1- 开头的测试激活码", refusal("HELLO-1234"))
        // A code in the expected shape still stops at the check: this app holds no way to accept one.
        refusal("激活码：DFM1-abc")
        // After all three refusals, nothing has been activated.
        val settings = koin.get<SettingsRepository>().getCurrentSettings()
        assertEquals(ActivationMode.UNCONFIGURED, settings.activationMetadata.mode)
        assertEquals(ActivationMode.UNCONFIGURED, koin.get<ActivationManager>().getQuotaSnapshot().mode)
    }
}
