/*
 * Activates through the manager with the code and PIN. On success it replaces the whole overlay
 * state and emits a toast naming the result's plan label. On failure it keeps the overlay, clears
 * only isActivating and sets errorMessage.
 */
package com.quatadex.agent.ui.chat

import com.quatadex.agent.core.activation.ActivationException
import com.quatadex.agent.core.activation.ActivationManager
import kotlinx.coroutines.flow.update

internal suspend fun ChatViewModel.activateWithCode(
    manager: ActivationManager,
    rawCode: String,
    pin: String,
) {
    try {
        val result = manager.activate(rawCode, pin)
        activationOverlay.value = ChatViewModel.ChatActivationOverlay(false, true, false, null)
        _events.emit(ChatUiEvent.ShowToast("激活成功：${result.planLabel}，现在可以直接开始对话"))
    } catch (e: ActivationException) {
        activationOverlay.update { it.copy(isActivating = false, errorMessage = e.message) }
    } catch (t: Throwable) {
        // Other errors fall back to a fixed retry message when they carry no message of their own.
        activationOverlay.update { state ->
            state.copy(
                isActivating = false,
                errorMessage = t.message ?: "激活失败，请核对激活码后重试",
            )
        }
    }
}
