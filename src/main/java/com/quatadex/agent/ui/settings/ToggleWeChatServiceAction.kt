/*
 * Toggles the background inbox service. A running service is stopped; otherwise the service is
 * started only when the repository reports an active binding. Each path emits exactly one toast.
 */
package com.quatadex.agent.ui.settings

import com.quatadex.agent.inbox.ilink.ILinkServiceController
import com.quatadex.agent.inbox.ilink.ILinkStateRepository

internal class ToggleWeChatServiceAction(
    private val controller: ILinkServiceController,
    private val model: SettingsViewModel,
    private val repository: ILinkStateRepository,
) {
    suspend fun run() {
        if (controller.isServiceRunning.value) {
            controller.stopService(true)
            model._events.emit(SettingsUiEvent.ShowToast("已停止微信收件后台服务"))
            return
        }
        val snapshot = repository.getState()
        // When unbound, nothing is started and the user is told to bind first.
        if (!snapshot.isBoundAndActive) {
            model._events.emit(SettingsUiEvent.ShowToast("请先扫码绑定微信收件 Bot"))
        } else {
            controller.startForegroundService()
            model._events.emit(SettingsUiEvent.ShowToast("已启动微信收件后台服务"))
        }
    }
}
