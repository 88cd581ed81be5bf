/*
 * Sends the raw code and optional PIN to the activation manager, then reports the result through
 * the view model's activation overlay and event stream. On success the overlay is replaced and a
 * toast shows the plan and channel count. On failure the current overlay is copied with activation
 * stopped and an error message.
 */
package com.quatadex.agent.ui.settings

import com.quatadex.agent.core.activation.ActivationException
import com.quatadex.agent.core.activation.ActivationManager
import kotlinx.coroutines.flow.update

internal class SubmitActivationCodeAction(
    private val manager: ActivationManager,
    private val rawCode: String,
    private val pin: String?,
    private val model: SettingsViewModel,
) {
    suspend fun run() {
        try {
            val result = manager.activate(rawCode, pin)
            // A fresh overlay also drops any earlier error message.
            model.activationOverlay.value = ActivationUiOverlay(false)
            model._events.emit(SettingsUiEvent.ShowToast("激活成功：${result.planLabel}（已配置 ${result.channelCount} 组通道）"))
        } catch (e: ActivationException) {
            model.activationOverlay.update { current ->
                current.copy(isActivating = false, errorMessage = e.message)
            }
        } catch (e: Throwable) {
            // Other failures fall back to a fixed retry message when the exception has no message.
            model.activationOverlay.update { current ->
                current.copy(isActivating = false, errorMessage = e.message ?: "激活失败，请核对激活码后重试")
            }
        }
    }
}
