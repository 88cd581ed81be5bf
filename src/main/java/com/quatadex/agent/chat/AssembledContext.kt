/*
 * Pairs a thread with its model-ready message list and an estimated token count.
 */
package com.quatadex.agent.chat

import com.quatadex.agent.data.db.entity.ThreadEntity
import com.quatadex.agent.llm.dto.ChatMessage

data class AssembledContext(
    val thread: ThreadEntity,
    val messages: List<ChatMessage>,
    val estimatedTokens: Int,
)
