/*
 * Events for the UI to act on: show a toast, or copy labelled text.
 */
package com.quatadex.agent.ui.admin

internal sealed interface AdminUiEvent {
    data class ShowToast(val message: String) : AdminUiEvent

    data class CopyToClipboard(
        val label: String,
        val text: String,
    ) : AdminUiEvent
}
