/*
 * Passes the given Long id straight to ChatViewModel.selectClient when invoked as a function.
 */
package com.quatadex.agent.ui.chat

internal class SelectClient(private val viewModel: ChatViewModel) : (Long) -> Unit {
    override fun invoke(id: Long) {
        viewModel.selectClient(id)
    }
}
