/*
 * Hands the QuoteResultDisplay it receives to ChatViewModel.openQuoteDetails, so the UI can hold
 * this as a one-argument function.
 */
package com.quatadex.agent.ui.chat

import com.quatadex.agent.tools.builtin.QuoteResultDisplay

internal class OpenQuoteDetails(private val viewModel: ChatViewModel) : (QuoteResultDisplay) -> Unit {
    override fun invoke(display: QuoteResultDisplay) {
        viewModel.openQuoteDetails(display)
    }
}
