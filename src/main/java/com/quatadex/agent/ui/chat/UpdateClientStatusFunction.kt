/*
 * Function object that forwards a client id and its new status string to the view model.
 */
package com.quatadex.agent.ui.chat

internal class UpdateClientStatusFunction(private val receiver: ChatViewModel) : Function2<Long, String, Unit> {
    override fun invoke(clientId: Long, status: String) {
        receiver.updateClientStatus(clientId, status)
    }
}
