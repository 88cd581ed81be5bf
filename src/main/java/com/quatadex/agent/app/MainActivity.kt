/*
 * Hosts the Compose UI: it picks dark or light theme and font scale from stored settings, and
 * passes a counter to MainNavigation. Both onCreate and onNewIntent run their intent through
 * consumeOpenWeChatBind, which raises the counter and strips the extra, so each notification tap
 * counts once.
 */
package com.quatadex.agent.app

import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.quatadex.agent.core.settings.AppSettings
import com.quatadex.agent.core.settings.SettingsRepository
import com.quatadex.agent.core.settings.ThemeMode
import com.quatadex.agent.inbox.ilink.ILinkNotificationHelper
import com.quatadex.agent.ui.navigation.MainNavigation
import com.quatadex.agent.ui.theme.QuataDexTheme
import org.koin.android.ext.android.inject

/**
 * The launcher activity. A notification tap carrying [ILinkNotificationHelper.EXTRA_OPEN_WECHAT_BIND]
 * raises the trigger that makes MainNavigation open WeChat bind, also when the activity already runs.
 */
class MainActivity : ComponentActivity() {
    private val settingsRepository: SettingsRepository by inject()
    /**
     * A counter, not a flag: each tap gives a new value (0 to 1, then 2), so a second tap is still
     * a change the composition reads.
     */
    private val openWeChatBindTrigger = mutableIntStateOf(0)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        consumeOpenWeChatBind(intent)
        setContent {
            // Default settings apply until the repository emits.
            val settings by settingsRepository.settings.collectAsStateWithLifecycle(
                initialValue = AppSettings(),
            )
            // SYSTEM follows the device dark mode, while LIGHT and DARK force it.
            val darkTheme = when (settings.themeMode) {
                ThemeMode.SYSTEM -> isSystemInDarkTheme()
                ThemeMode.LIGHT -> false
                ThemeMode.DARK -> true
            }
            QuataDexTheme(darkTheme = darkTheme, fontSizeMultiplier = settings.fontSizeTier.multiplier) {
                MainNavigation(openWeChatBindTrigger = openWeChatBindTrigger.intValue)
            }
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Makes this the activity's current intent, so later reads of intent see this tap and not
        // the launch intent.
        setIntent(intent)
        consumeOpenWeChatBind(intent)
    }

    private fun consumeOpenWeChatBind(intent: Intent?) {
        // A null intent or a missing extra gives false, and nothing changes.
        if (intent?.getBooleanExtra(ILinkNotificationHelper.EXTRA_OPEN_WECHAT_BIND, false) == true) {
            openWeChatBindTrigger.intValue += 1
            // Cleared so a configuration change doesn't open the bind screen again.
            intent.removeExtra(ILinkNotificationHelper.EXTRA_OPEN_WECHAT_BIND)
        }
    }
}
