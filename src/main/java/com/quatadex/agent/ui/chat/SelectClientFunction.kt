/*
 * Function object that forwards the chosen client id for selection.
 */
package com.quatadex.agent.ui.chat

internal class SelectClientFunction(private val receiver: ChatViewModel) : Function1<Long, Unit> {
    override fun invoke(clientId: Long) {
        receiver.selectClient(clientId)
    }
}
