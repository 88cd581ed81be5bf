/*
 * The states a sketch job can be in: idle, running with phase text and elapsed seconds, completed
 * with its record, or failed.
 */
package com.quatadex.agent.sketch

sealed interface SketchJobState {
    data object Idle : SketchJobState

    data class Running(
        val phaseText: String,
        val elapsedSeconds: Int,
        val isEditMode: Boolean,
    ) : SketchJobState

    data class Completed(val record: SketchHistoryRecord) : SketchJobState

    data class Failed(val message: String) : SketchJobState
}
