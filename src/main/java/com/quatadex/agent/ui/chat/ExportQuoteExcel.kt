/*
 * Turns ChatViewModel.exportQuoteExcel into a callable object that takes the quote display to
 * export, so composables can hold it as a function.
 */
package com.quatadex.agent.ui.chat

import com.quatadex.agent.tools.builtin.QuoteResultDisplay

internal class ExportQuoteExcel(private val viewModel: ChatViewModel) : (QuoteResultDisplay) -> Unit {
    override fun invoke(display: QuoteResultDisplay) {
        viewModel.exportQuoteExcel(display)
    }
}
