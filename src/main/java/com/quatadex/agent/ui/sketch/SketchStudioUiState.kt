/*
 * Immutable snapshot of the sketch studio screen, covering client selection, reference images,
 * areas, style, prompt, job progress, history, voice status, preview and error. Mode and selected
 * client are computed from these fields, not stored.
 */
package com.quatadex.agent.ui.sketch

import com.quatadex.agent.sketch.SketchHistoryRecord
import com.quatadex.agent.sketch.SketchJobState
import com.quatadex.agent.tools.builtin.SketchResultDisplay

data class SketchStudioUiState(
    val clients: List<SketchClientOption> = emptyList(),
    val selectedClientId: Long? = null,
    val referenceImagePaths: List<String> = emptyList(),
    val selectedAreas: Set<String> = emptySet(),
    val selectedStyle: String? = null,
    val promptInput: String = "",
    val jobState: SketchJobState = SketchJobState.Idle,
    val activeRecord: SketchHistoryRecord? = null,
    val history: List<SketchHistoryRecord> = emptyList(),
    val isVoiceRecording: Boolean = false,
    val isTranscribingVoice: Boolean = false,
    val previewingSketch: SketchResultDisplay? = null,
    val errorMessage: String? = null,
) {
    /**
     * Any reference image puts the studio in edit mode.
     */
    val isEditMode: Boolean get() = referenceImagePaths.isNotEmpty()
    val selectedClient: SketchClientOption?
        get() = selectedClientId?.let { id -> clients.firstOrNull { it.id == id } }
}
