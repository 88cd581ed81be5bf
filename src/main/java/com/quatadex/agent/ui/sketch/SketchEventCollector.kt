/*
 * Turns each SketchStudioEvent collected from a flow into a UI side effect: a short toast, the
 * callback that opens a chat thread by id, or a microphone permission request. It keeps no state
 * beyond the context, callback and launcher it is built with.
 */
package com.quatadex.agent.ui.sketch

import android.Manifest
import android.content.Context
import android.widget.Toast

import androidx.activity.compose.ManagedActivityResultLauncher

import kotlinx.coroutines.flow.FlowCollector

internal class SketchEventCollector(
    private val context: Context,
    private val onOpenChatThread: (Long) -> Unit,
    private val micPermissionLauncher: ManagedActivityResultLauncher<String, Boolean>
) : FlowCollector<SketchStudioEvent> {
    override suspend fun emit(value: SketchStudioEvent) {
        when (value) {
            is SketchStudioEvent.ShowToast -> Toast.makeText(context, value.message, Toast.LENGTH_SHORT).show()
            is SketchStudioEvent.OpenChatThread -> onOpenChatThread(value.threadId)
            // The grant result arrives through the launcher's own registered callback, not through
            // this collector.
            SketchStudioEvent.RequestMicPermission -> micPermissionLauncher.launch(Manifest.permission.RECORD_AUDIO)
        }
    }
}
