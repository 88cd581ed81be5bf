/*
 * Forwards each call to ChatViewModel.openHistorySearch, giving the UI a no-argument callback
 * object.
 */
package com.quatadex.agent.ui.chat

internal class OpenHistorySearch(private val viewModel: ChatViewModel) : () -> Unit {
    override fun invoke() {
        viewModel.openHistorySearch()
    }
}
