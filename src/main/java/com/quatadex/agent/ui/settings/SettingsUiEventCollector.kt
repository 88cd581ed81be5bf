/*
 * Carries out settings events as a FlowCollector: each emitted event shows a short toast, starts
 * an activity from the given context, or calls the admin navigation callback.
 */
package com.quatadex.agent.ui.settings

import android.content.Context
import android.widget.Toast
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.FlowCollector

internal class SettingsUiEventCollector(
    private val context: Context,
    private val scope: CoroutineScope,
    private val onNavigateToAdmin: () -> Unit,
) : FlowCollector<SettingsUiEvent> {
    override suspend fun emit(event: SettingsUiEvent) {
        when (event) {
            is SettingsUiEvent.ShowToast -> Toast.makeText(context, event.message, Toast.LENGTH_SHORT).show()
            is SettingsUiEvent.LaunchShareIntent -> context.startActivity(event.intent)
            is SettingsUiEvent.LaunchSystemIntent -> context.runCatching {
                startActivity(event.intent)
            }.onFailure {
                Toast.makeText(context, "无法自动打开系统安装页面，请手动在系统设置授权", Toast.LENGTH_SHORT).show()
            }
            SettingsUiEvent.NavigateToAdmin -> onNavigateToAdmin()
        }
    }
}
