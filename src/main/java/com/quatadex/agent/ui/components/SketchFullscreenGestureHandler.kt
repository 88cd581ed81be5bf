/*
 * Turns pinch and drag gestures into shared zoom and pan state for a fullscreen viewer, clamping
 * zoom to 1–4x and pan to a bound that grows with zoom.
 */
package com.quatadex.agent.ui.components

import androidx.compose.foundation.gestures.detectTransformGestures
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import kotlin.ranges.coerceIn

/**
 * 封装全屏查看器的缩放与拖拽手势处理。
 */
internal class SketchFullscreenGestureHandler(
    private val scaleState: MutableFloatState,
    private val offsetState: MutableState<Offset>
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        detectTransformGestures { _, pan, zoom, _ ->
            val maxScale = 4f
            val minScale = 1f
            // Zoom multiplies the current scale on each event, so a factor of 2 at scale 3 gives
            // 6, which is clamped to 4.
            val newScale = (scaleState.floatValue * zoom).coerceIn(minScale, maxScale)
            scaleState.floatValue = newScale

            // At or near 1x, the offset snaps to zero so no pan remains when unzoomed.
            if (newScale <= 1.01f) {
                offsetState.value = Offset.Zero
            } else {
                // At 2.5x, each axis may move up to ±900.
                val maxPan = 600f * (newScale - 1f)
                offsetState.value = Offset(
                    x = (offsetState.value.x + pan.x).coerceIn(-maxPan, maxPan),
                    y = (offsetState.value.y + pan.y).coerceIn(-maxPan, maxPan)
                )
            }
        }
    }
}
