/*
 * Opens the captured Material 3 drawer, and because DrawerState.open animates and suspends, this
 * invoke must run inside a coroutine.
 */
package com.quatadex.agent.ui.chat

import androidx.compose.material3.DrawerState

import kotlinx.coroutines.CoroutineScope

internal class OpenDrawerLambda(private val drawerState: DrawerState) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        drawerState.open()
    }
}
