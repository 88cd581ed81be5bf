package com.quatadex.agent.app

import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.setValue
import com.quatadex.agent.inbox.ilink.ILinkNotificationHelper

/**
 * Launcher activity. Its content, QuataDexTheme { MainNavigation(openWeChatBindTrigger) }, comes
 * with the navigation; so far it turns EXTRA_OPEN_WECHAT_BIND from the iLink notifications into a
 * new trigger value.
 */
class MainActivity : ComponentActivity() {
    var openWeChatBindTrigger by mutableIntStateOf(0)
        private set

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        consumeOpenWeChatBind(intent)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        consumeOpenWeChatBind(intent)
    }

    private fun consumeOpenWeChatBind(intent: Intent?) {
        if (intent?.getBooleanExtra(ILinkNotificationHelper.EXTRA_OPEN_WECHAT_BIND, false) == true) {
            openWeChatBindTrigger += 1
        }
    }
}
