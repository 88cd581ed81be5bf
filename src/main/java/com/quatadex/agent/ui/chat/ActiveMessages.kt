/*
 * Combines pending and committed messages into one id-ordered list that holds only user, assistant
 * and tool messages.
 */
package com.quatadex.agent.ui.chat

import com.quatadex.agent.data.db.entity.MessageEntity

/**
 * Pending entries come first, so distinctBy keeps the pending copy when both lists hold the same
 * id.
 */
internal fun activeMessages(
    committedMessages: List<MessageEntity>,
    pendingMessages: List<MessageEntity>
): List<MessageEntity> = (pendingMessages + committedMessages).distinctBy { it.id }.sortedBy { it.id }.filter { msg ->
        msg.role == "user" || msg.role == "assistant" || msg.role == "tool"
    }
