/*
 * Hands the QuoteExportDisplay it receives to ChatViewModel.previewExportedPdf, so the UI can hold
 * this as a one-argument function.
 */
package com.quatadex.agent.ui.chat

import com.quatadex.agent.tools.builtin.QuoteExportDisplay

internal class PreviewExportedPdf(private val viewModel: ChatViewModel) : (QuoteExportDisplay) -> Unit {
    override fun invoke(display: QuoteExportDisplay) {
        viewModel.previewExportedPdf(display)
    }
}
