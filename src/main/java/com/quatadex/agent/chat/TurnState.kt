/*
 * Models a thread's turn as one of four states: idle, streaming, failed with an AppError, or
 * compacting.
 */
package com.quatadex.agent.chat

import com.quatadex.agent.core.common.AppError
import com.quatadex.agent.tools.ToolDisplay

sealed interface TurnState {
    data object Idle : TurnState
    /**
     * All fields have defaults, so Streaming() starts with message id zero, empty text and no
     * tools.
     */
    data class Streaming(
        val messageId: Long = 0,
        val partialContent: String = "",
        val partialReasoning: String = "",
        val activeToolName: String? = null,
        val activeToolStatus: String? = null,
        val completedDisplays: List<ToolDisplay> = emptyList(),
    ) : TurnState
    data class Error(val error: AppError) : TurnState
    data object Compacting : TurnState
}
