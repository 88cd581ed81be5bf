/*
 * Function object that asks the view model to stop generating.
 */
package com.quatadex.agent.ui.chat

internal class StopGenerationFunction(private val receiver: ChatViewModel) : Function0<Unit> {
    override fun invoke() {
        receiver.stopGeneration()
    }
}
