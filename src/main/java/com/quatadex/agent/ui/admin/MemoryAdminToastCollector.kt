/*
 * Shows the view model's one-shot admin events as short Android toasts by acting as a flow
 * collector, so each ShowToast event that reaches emit is displayed once with its message.
 */
package com.quatadex.agent.ui.admin

import android.content.Context
import android.widget.Toast
import kotlinx.coroutines.flow.FlowCollector

/** Collects one-shot admin UI events and shows them as toasts. */
internal class MemoryAdminToastCollector(private val context: Context) : FlowCollector<MemoryAdminUiEvent> {
    override suspend fun emit(event: MemoryAdminUiEvent) {
        when (event) {
            is MemoryAdminUiEvent.ShowToast -> {
                Toast.makeText(context, event.message, Toast.LENGTH_SHORT).show()
                return
            }
        }
    }
}
