/*
 * Collects inbox UI events and shows each ShowToast event as a short toast with its message, using
 * the Context it was given.
 */
package com.quatadex.agent.ui.inbox

import android.content.Context
import android.widget.Toast
import kotlinx.coroutines.flow.FlowCollector

private class InboxToastCollector(
    private val context: Context,
) : FlowCollector<InboxUiEvent> {
    override suspend fun emit(value: InboxUiEvent): Unit =
        when (value) {
            is InboxUiEvent.ShowToast ->
                Toast.makeText(context, value.message, Toast.LENGTH_SHORT).show()
        }
}
