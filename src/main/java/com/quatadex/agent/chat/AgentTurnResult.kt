/*
 * Carries the outcome of one agent turn: the stored assistant message id, the final text, token
 * usage and tool activity.
 */
package com.quatadex.agent.chat

import com.quatadex.agent.tools.ToolDisplay

data class AgentTurnResult(
    val assistantMessageId: Long,
    val finalContent: String,
    val promptTokens: Int,
    val completionTokens: Int,
    val toolRoundsExecuted: Int,
    val toolDisplays: List<ToolDisplay>,
)
