/*
 * Acts on each AdminUiEvent collected from a flow: ShowToast shows a short toast, and
 * CopyToClipboard sets a plain-text primary clip under the given label.
 */
package com.quatadex.agent.ui.admin

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.widget.Toast
import kotlinx.coroutines.flow.FlowCollector

internal class AdminEventCollector(
    private val context: Context,
) : FlowCollector<AdminUiEvent> {
    override suspend fun emit(value: AdminUiEvent) {
        when (value) {
            is AdminUiEvent.ShowToast -> Toast.makeText(context, value.message, Toast.LENGTH_SHORT).show()
            is AdminUiEvent.CopyToClipboard -> {
                // Setting the primary clip replaces whatever the clipboard held before.
                val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                clipboard.setPrimaryClip(ClipData.newPlainText(value.label, value.text))
            }
        }
    }
}
