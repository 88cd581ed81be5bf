/*
 * Forwards the cancelling flag unchanged to ChatViewModel.setVoiceCancelling as a one-argument
 * Boolean callback.
 */
package com.quatadex.agent.ui.chat

internal class SetVoiceCancelling(private val viewModel: ChatViewModel) : (Boolean) -> Unit {
    override fun invoke(cancelling: Boolean) {
        viewModel.setVoiceCancelling(cancelling)
    }
}
