package com.quatadex.agent.ui.chat

/**
 * Same forwarding as UpdateClientStatusFunction: passes the id and status through unchanged.
 */
internal class UpdateClientStatusFunction2(private val receiver: ChatViewModel) : Function2<Long, String, Unit> {
    override fun invoke(clientId: Long, status: String) {
        receiver.updateClientStatus(clientId, status)
    }
}
