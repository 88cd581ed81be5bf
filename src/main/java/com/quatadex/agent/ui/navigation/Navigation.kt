/*
 * Builds the app's single navigation stack, which starts at a chat screen, and maps each stack key
 * to its screen through NavDisplay. Screens move by pushing keys onto the shared back stack or
 * popping them off it, and several push actions are handed down through composition locals so that
 * nested screens can call them. An external integer trigger can open the WeChat binding screen. A
 * global iLink state stream decides whether the chat screen shows a tappable expiry banner above
 * it.
 */
package com.quatadex.agent.ui.navigation

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalInspectionMode
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.navigation3.runtime.entryProvider
import androidx.navigation3.runtime.rememberNavBackStack
import androidx.navigation3.ui.NavDisplay
import com.quatadex.agent.inbox.ilink.ILinkStateRepository
import com.quatadex.agent.inbox.ilink.ILinkStateSnapshot
import com.quatadex.agent.ui.admin.AdminScreen
import com.quatadex.agent.ui.admin.MemoryAdminScreen
import com.quatadex.agent.ui.chat.ChatScreen
import com.quatadex.agent.ui.guide.UserGuideScreen
import com.quatadex.agent.ui.inbox.InboxScreen
import com.quatadex.agent.ui.inbox.LocalImportScreen
import com.quatadex.agent.ui.inbox.WeChatBindScreen
import com.quatadex.agent.ui.main.MainScreen
import com.quatadex.agent.ui.settings.SettingsScreen
import com.quatadex.agent.ui.sketch.SketchStudioScreen
import com.quatadex.agent.ui.theme.QuataDexTheme
import kotlinx.coroutines.flow.flowOf
import org.koin.core.context.GlobalContext

@Composable
fun MainNavigation(openWeChatBindTrigger: Int = 0) {
    val backStack = rememberNavBackStack(Chat())

    // Each push helper is remembered per back stack so that composition locals get a stable
    // lambda. The check against the top entry keeps a repeated tap from stacking the same screen
    // twice in a row. An equal key lower in the stack does not stop the push.
    val navigateToWeChatBind: () -> Unit = remember(backStack) {
        {
            if (backStack.lastOrNull() != WeChatBind) {
                backStack.add(WeChatBind)
            }
        }
    }

    val navigateToInbox: () -> Unit = remember(backStack) {
        {
            if (backStack.lastOrNull() != Inbox) {
                backStack.add(Inbox)
            }
        }
    }

    val navigateToLocalImport: () -> Unit = remember(backStack) {
        {
            if (backStack.lastOrNull() != LocalImport) {
                backStack.add(LocalImport)
            }
        }
    }

    // The target is compared with the top entry by equality. A second call with the same client
    // and thread ids is skipped, while different ids push a new entry.
    val navigateToSketchStudio: (Long?, Long?) -> Unit = remember(backStack) {
        { initialClientId: Long?, returnThreadId: Long? ->
            val target = SketchStudio(initialClientId, returnThreadId)
            if (backStack.lastOrNull() != target) {
                backStack.add(target)
            }
        }
    }

    val navigateToUserGuide: () -> Unit = remember(backStack) {
        {
            if (backStack.lastOrNull() != UserGuide) {
                backStack.add(UserGuide)
            }
        }
    }

    // Keyed on the trigger value, so this runs on first composition and again whenever the value
    // changes. A value of 0 or a negative value does nothing, which is why the default of 0 opens
    // nothing.
    LaunchedEffect(openWeChatBindTrigger) {
        if (openWeChatBindTrigger > 0) {
            navigateToWeChatBind()
        }
    }

    // Global iLink state for top-of-app banner (not chat thread)
    val inspectionMode = LocalInspectionMode.current
    // In preview or inspection mode the dependency container is never queried. Outside it,
    // getOrNull yields null instead of throwing when Koin is not started or has no repository, and
    // the placeholder snapshot below is used.
    val stateRepoState = remember(inspectionMode) {
        if (!inspectionMode) {
            GlobalContext.getOrNull()?.getOrNull<ILinkStateRepository>()
        } else null
    }
    // The flow is remembered per repository so recomposition does not resubscribe. The same
    // placeholder snapshot is both the fallback flow's value and the initial state before the
    // first emission. Collection is tied to the lifecycle.
    val ilinkState by remember(stateRepoState) {
        stateRepoState?.observeState() ?: flowOf(ILinkStateSnapshot(false, "", "unbound", null, ""))
    }.collectAsStateWithLifecycle(ILinkStateSnapshot(false, "", "unbound", null, ""))

    CompositionLocalProvider(
        LocalNavigateToWeChatBind provides navigateToWeChatBind,
        LocalNavigateToInbox provides navigateToInbox,
        LocalNavigateToLocalImport provides navigateToLocalImport,
        LocalNavigateToSketchStudio provides navigateToSketchStudio,
        LocalNavigateToUserGuide provides navigateToUserGuide
    ) {
        NavDisplay(
            backStack = backStack,
            onBack = { backStack.removeLastOrNull() },
            entryProvider = entryProvider {
                entry<Chat> { threadScreen ->
                    Column(
                        modifier = Modifier.fillMaxSize(),
                        verticalArrangement = Arrangement.Top,
                        horizontalAlignment = Alignment.Start
                    ) {
                        // The banner appears only above the chat screen, and it reads the shared
                        // iLink state rather than anything tied to the current thread.
                        if (ilinkState.isExpired) {
                            ILinkExpiredTopBanner(onClick = navigateToWeChatBind)
                        }
                        // weight(1f) lets the chat fill whatever height the banner leaves.
                        ChatScreen(
                            modifier = Modifier.weight(1f),
                            threadId = threadScreen.threadId,
                            onNavigateToAdmin = { backStack.add(Settings) }
                        )
                    }
                }
                entry<Settings> {
                    SettingsScreen(
                        onBack = { backStack.removeLastOrNull() },
                        onOpenAdmin = { backStack.add(Admin) },
                        onOpenWeChatBind = navigateToWeChatBind,
                        onOpenLocalImport = navigateToLocalImport,
                        onOpenUserGuide = navigateToUserGuide
                    )
                }
                entry<UserGuide> {
                    UserGuideScreen(onBack = { backStack.removeLastOrNull() })
                }
                entry<Admin> {
                    AdminScreen(
                        onBack = { backStack.removeLastOrNull() },
                        onNavigateToMemoryAdmin = { backStack.add(MemoryAdmin) }
                    )
                }
                entry<MemoryAdmin> {
                    MemoryAdminScreen(
                        onBack = { backStack.removeLastOrNull() }
                    )
                }
                // The binding screen can be reached from the trigger, the banner, Settings and
                // Inbox. All of these go through the same deduplicating helper.
                entry<WeChatBind> {
                    WeChatBindScreen(
                        onBack = { backStack.removeLastOrNull() }
                    )
                }
                entry<Inbox> {
                    InboxScreen(
                        onBack = { backStack.removeLastOrNull() },
                        onNavigateToExpired = navigateToWeChatBind
                    )
                }
                entry<LocalImport> {
                    LocalImportScreen(
                        onBack = { backStack.removeLastOrNull() }
                    )
                }
                // Leaving the sketch studio for a chat replaces the studio entry instead of
                // stacking on it. The studio is popped first and then Chat(threadId) is pushed, so
                // back from that chat returns to whatever was below the studio.
                entry<SketchStudio> { screen ->
                    SketchStudioScreen(
                        onBack = { backStack.removeLastOrNull() },
                        initialClientId = screen.initialClientId,
                        returnThreadId = screen.returnThreadId,
                        onNavigateToChat = { threadId ->
                            backStack.removeLastOrNull()
                            backStack.add(Chat(threadId))
                        }
                    )
                }
                entry<Main> {
                    // MainScreen may push any key it is given. No top-of-stack duplicate check is
                    // applied here, unlike the helpers above.
                    MainScreen(onPush = { key -> backStack.add(key) })
                }
            }
        )
    }
}

/**
 * The tag is attached to the banner surface so UI tests can find it and click it.
 */
const val TEST_TAG_BANNER_ILINK_EXPIRED = "banner_ilink_expired"

@Composable
fun ILinkExpiredTopBanner(onClick: () -> Unit, modifier: Modifier = Modifier) {
    Surface(
        modifier = modifier
            .fillMaxWidth()
            .testTag(TEST_TAG_BANNER_ILINK_EXPIRED)
            .clickable(onClick = onClick),
        color = MaterialTheme.colorScheme.errorContainer
    ) {
        Text(
            text = "微信登录已过期，请重新绑定",
            modifier = Modifier.padding(horizontal = 16.dp, vertical = 12.dp),
            color = MaterialTheme.colorScheme.onErrorContainer,
            style = MaterialTheme.typography.bodySmall
        )
    }
}

/**
 * Renders the banner inside the app theme with a no-op click handler.
 */
@Composable
@Preview
fun ILinkExpiredTopBannerStandardPreview() {
    QuataDexTheme {
        ILinkExpiredTopBanner(onClick = {})
    }
}

/**
 * Its body is the same as the standard preview: the banner inside the app theme with a no-op
 * click.
 */
@Composable
@Preview
fun ILinkExpiredTopBannerLargeFontPreview() {
    QuataDexTheme {
        ILinkExpiredTopBanner(onClick = {})
    }
}
