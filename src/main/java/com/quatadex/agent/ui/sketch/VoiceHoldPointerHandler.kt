/*
 * Drives a hold-to-record voice button: each press gives long-press haptic feedback and calls the
 * press callback, then follows the first pointer change until release and reports whether to
 * cancel. Transcription in progress is checked once when the handler starts, so no gestures are
 * handled then.
 */
package com.quatadex.agent.ui.sketch

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.dp

class VoiceHoldPointerHandler(
    private val uiState: SketchStudioUiState,
    private val haptic: HapticFeedback,
    private val onVoicePress: () -> Unit,
    private val density: Density,
    private val onVoiceRelease: (Boolean) -> Unit
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
                if (uiState.isTranscribingVoice) return
                awaitEachGesture {
                    awaitFirstDown(requireUnconsumed = false)
                    haptic.performHapticFeedback(HapticFeedbackType.LongPress)
                    onVoicePress()
                    // The cancel distance is 48 dp converted with the supplied density. Positions
                    // are local to the element, so a y below minus that distance lies above its
                    // top edge.
                    val cancelThresholdPx = with(density) { 48.dp.toPx() }
                    var shouldCancel = false
                    while (true) {
                        val event = awaitPointerEvent()
                        val change = event.changes.firstOrNull()
                        // A missing change counts as a release, so the release callback still
                        // fires once.
                        if (change == null || !change.pressed) {
                            onVoiceRelease(shouldCancel)
                            break
                        }
                        // Sliding the pointer far enough above the button marks the recording as cancelled.
                        if (change.position.y < -cancelThresholdPx) {
                            // Once set, cancellation sticks even if the pointer slides back down
                            // before lifting.
                            shouldCancel = true
                        }
                    }
                }
    }
}
