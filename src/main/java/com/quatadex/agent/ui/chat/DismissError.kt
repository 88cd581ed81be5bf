/*
 * Wraps ChatViewModel.dismissError as a no-argument callback object for the chat UI.
 */
package com.quatadex.agent.ui.chat

internal class DismissError(private val viewModel: ChatViewModel) : () -> Unit {
    override fun invoke() {
        viewModel.dismissError()
    }
}
