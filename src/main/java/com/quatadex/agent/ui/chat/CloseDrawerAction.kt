/*
 * Suspending function object that closes the given drawer and ignores its scope argument.
 */
package com.quatadex.agent.ui.chat

import androidx.compose.material3.DrawerState
import kotlinx.coroutines.CoroutineScope

internal class CloseDrawerAction(private val drawerState: DrawerState) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        drawerState.close()
    }
}
