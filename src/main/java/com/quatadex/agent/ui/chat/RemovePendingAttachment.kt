/*
 * Forwards the attachment string it receives to ChatViewModel.removePendingAttachment as a
 * one-argument callback.
 */
package com.quatadex.agent.ui.chat

internal class RemovePendingAttachment(private val viewModel: ChatViewModel) : (String) -> Unit {
    override fun invoke(attachment: String) {
        viewModel.removePendingAttachment(attachment)
    }
}
