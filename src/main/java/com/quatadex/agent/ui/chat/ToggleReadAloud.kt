/*
 * Passes the Long id and text together to ChatViewModel.toggleReadAloud as a two-argument
 * callback.
 */
package com.quatadex.agent.ui.chat

internal class ToggleReadAloud(private val viewModel: ChatViewModel) : (Long, String) -> Unit {
    override fun invoke(id: Long, text: String) {
        viewModel.toggleReadAloud(id, text)
    }
}
