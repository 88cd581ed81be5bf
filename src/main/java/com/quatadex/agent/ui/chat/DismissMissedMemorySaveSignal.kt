/*
 * Adapts ChatViewModel.dismissMissedMemorySaveSignal into a no-argument function value the UI can
 * pass around.
 */
package com.quatadex.agent.ui.chat

internal class DismissMissedMemorySaveSignal(private val viewModel: ChatViewModel) : () -> Unit {
    override fun invoke() {
        viewModel.dismissMissedMemorySaveSignal()
    }
}
