/*
 * Pinch and pan handler for the fullscreen image that writes into caller-owned scale and offset
 * state, so the dialog reads the same state it hands in here.
 */
package com.quatadex.agent.ui.inbox

import androidx.compose.foundation.gestures.detectTransformGestures
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

internal class InboxFullscreenImageDialogGestures(
    private val scale: MutableFloatState,
    private val offset: MutableState<Offset>,
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
            // Each gesture event multiplies the current scale by the zoom factor and then decides
            // the offset from the clamped result.
            detectTransformGestures { _, pan: Offset, zoom: Float, _ ->
            val nextScale =
                (scale.floatValue * zoom).coerceIn(1f, 5f)
            // Clamped to 1..5, so scale 4 with zoom 2 stores 5, and scale 1.5 with zoom 0.5 stores
            // 1.
            scale.floatValue = nextScale
            // Panning is only kept while zoomed in; at 1x the image is re-centred.
            offset.value =
                if (nextScale > 1f) {
                    // Pans add up across events.
                    offset.value + pan
                } else {
                    // Also hit when a pinch brings the scale back down to exactly 1.
                    Offset.Zero
                }
        }
    }
}
