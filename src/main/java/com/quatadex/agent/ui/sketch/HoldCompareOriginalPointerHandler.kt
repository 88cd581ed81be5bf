/*
 * Sets the shared boolean to true while a pointer is held down and back to false once every
 * pointer lifts. Each gesture starts even on a down event that was already consumed, then reads
 * events until none is pressed.
 */
package com.quatadex.agent.ui.sketch

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

class HoldCompareOriginalPointerHandler(
    private val holdingCompareOriginal: MutableState<Boolean>
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
                awaitEachGesture {
                    awaitFirstDown(requireUnconsumed = false)
                    holdingCompareOriginal.value = true
                    while (true) {
                        val event = awaitPointerEvent()
                        // Checking all changes keeps the flag set until the last finger of a
                        // multi-touch hold lifts.
                        val stillPressed = event.changes.any { it.pressed }
                        if (!stillPressed) break
                    }
                    holdingCompareOriginal.value = false
                }
    }
}
