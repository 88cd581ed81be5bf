/*
 * Exposes ChatViewModel.loadOlderMessages as a no-argument function object, making one view model
 * call per invoke.
 */
package com.quatadex.agent.ui.chat

internal class LoadOlderMessages(private val viewModel: ChatViewModel) : () -> Unit {
    override fun invoke() {
        viewModel.loadOlderMessages()
    }
}
