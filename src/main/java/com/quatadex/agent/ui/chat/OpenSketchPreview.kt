/*
 * Hands the SketchResultDisplay it receives to ChatViewModel.openSketchPreview, so the UI can hold
 * this as a one-argument function.
 */
package com.quatadex.agent.ui.chat

import com.quatadex.agent.tools.builtin.SketchResultDisplay

internal class OpenSketchPreview(private val viewModel: ChatViewModel) : (SketchResultDisplay) -> Unit {
    override fun invoke(display: SketchResultDisplay) {
        viewModel.openSketchPreview(display)
    }
}
