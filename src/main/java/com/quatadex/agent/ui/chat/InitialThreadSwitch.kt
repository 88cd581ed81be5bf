/*
 * Opens the requested thread, or the global thread when no id is given, tagged with the starting
 * generation.
 */
package com.quatadex.agent.ui.chat

internal suspend fun ChatViewModel.switchToInitialThread(
    initialThreadId: Long?,
    initialGeneration: Long
) {
    val targetThreadId = initialThreadId ?: chatService.getOrCreateGlobalThread().id
    switchToThreadInternal(targetThreadId, initialGeneration)
}
