/*
 * Passes the given Long id straight to ChatViewModel.markQuoteSentToClient when invoked as a
 * function.
 */
package com.quatadex.agent.ui.chat

internal class MarkQuoteSentToClient(private val viewModel: ChatViewModel) : (Long) -> Unit {
    override fun invoke(id: Long) {
        viewModel.markQuoteSentToClient(id)
    }
}
