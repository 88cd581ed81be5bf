/*
 * Function object that passes each drawer search query to the view model unchanged.
 */
package com.quatadex.agent.ui.chat

internal class DrawerSearchQueryChangedFunction(private val receiver: ChatViewModel) : Function1<String, Unit> {
    override fun invoke(query: String) {
        receiver.onDrawerSearchQueryChanged(query)
    }
}
