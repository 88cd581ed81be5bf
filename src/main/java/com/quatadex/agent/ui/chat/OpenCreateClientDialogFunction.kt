/*
 * Function object that asks the view model to open the create-client dialog.
 */
package com.quatadex.agent.ui.chat

internal class OpenCreateClientDialogFunction(private val receiver: ChatViewModel) : Function0<Unit> {
    override fun invoke() {
        receiver.openCreateClientDialog()
    }
}
