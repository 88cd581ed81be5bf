/*
 * Carries one chat message as the list shows it: identity, role, text, status and creation time,
 * plus optional tool-result displays and flags.
 */
package com.quatadex.agent.ui.chat

import com.quatadex.agent.tools.builtin.QuoteExportDisplay
import com.quatadex.agent.tools.builtin.QuoteResultDisplay
import com.quatadex.agent.tools.builtin.ReplyOptionsDisplay
import com.quatadex.agent.tools.builtin.SketchResultDisplay

/**
 * Role and status are plain strings, so any value is accepted; the later fields all have defaults,
 * so a plain text message needs only the first five arguments.
 */
data class ChatMessageItem(
    val id: Long,
    val role: String,
    val content: String,
    val status: String,
    val createdAt: Long,
    val isLastAssistant: Boolean = false,
    val imageAttachmentPaths: List<String> = emptyList(),
    val quotes: List<QuoteResultDisplay> = emptyList(),
    val quoteExports: List<QuoteExportDisplay> = emptyList(),
    val sketches: List<SketchResultDisplay> = emptyList(),
    val replyOptions: ReplyOptionsDisplay? = null,
    val showUnverifiedAmountBadge: Boolean = false,
)
