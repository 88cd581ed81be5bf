/*
 * Pointer handler for the voice button: it reads the busy flags once when it starts and then
 * handles one gesture after another. Each press is consumed first. Without microphone permission
 * it only waits for release and then reports the missing permission. Otherwise it gives haptic
 * feedback, reports the start, follows the pressing pointer's vertical drag and reports each
 * change in the cancel state. When the press ends it reports the final cancel flag.
 */
package com.quatadex.agent.ui.chat

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

/** 底栏语音按钮手势：按下即开始录音，上滑超过阈值标记为取消，松开时回调结果；转写或生成中不响应。 */
internal class ChatInputCapsuleBarVoiceGestureDetector(
    private val isTranscribingVoice: Boolean,
    private val isGenerating: Boolean,
    private val hasMicrophonePermission: Boolean,
    private val onVoicePermissionMissing: (() -> Unit)?,
    private val haptic: HapticFeedback,
    private val onVoicePressStart: () -> Unit,
    private val cancelThresholdPx: Float,
    private val onVoiceDragCancelChange: ((Boolean) -> Unit)?,
    private val onVoiceRelease: (Boolean) -> Unit
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        // Returning here ends the whole handler, not a single gesture, so no press is handled
        // until a new handler runs.
        if (isTranscribingVoice || isGenerating) return@invoke
        awaitEachGesture {
            // Taking the press even when something else already consumed it, then consuming it,
            // keeps detectors that check consumption from reacting to the same press.
            val down = awaitFirstDown(requireUnconsumed = false)
            down.consume()
            if (!hasMicrophonePermission) {
                // No recording starts here; the loop waits until every pointer is up so the
                // permission callback fires on release.
                while (true) {
                    val pressed = awaitPointerEvent().changes.any { it.pressed }
                    if (!pressed) {
                        onVoicePermissionMissing?.invoke()
                        return@awaitEachGesture
                    }
                }
            }
            haptic.performHapticFeedback(HapticFeedbackType.LongPress)
            onVoicePressStart()
            var cancelArmed = false
            while (true) {
                // If the original pointer disappears from the event, it is treated as a release
                // with the current cancel flag.
                val change = awaitPointerEvent().changes.find { it.id == down.id } ?: break
                if (!change.pressed) break
                // 相对按下位置向上拖动超过阈值即视为取消
                val shouldArm = change.position.y - down.position.y < -cancelThresholdPx
                // Report only changes, not every move event.
                if (shouldArm != cancelArmed) {
                    cancelArmed = shouldArm
                    onVoiceDragCancelChange?.invoke(cancelArmed)
                }
            }
            onVoiceRelease(cancelArmed)
        }
    }
}
