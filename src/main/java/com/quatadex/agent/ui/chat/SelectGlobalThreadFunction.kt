/*
 * Function object that asks the view model to select the global thread.
 */
package com.quatadex.agent.ui.chat

internal class SelectGlobalThreadFunction(private val receiver: ChatViewModel) : Function0<Unit> {
    override fun invoke() {
        receiver.selectGlobalThread()
    }
}
