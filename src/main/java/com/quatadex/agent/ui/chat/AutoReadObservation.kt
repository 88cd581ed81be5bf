/*
 * Groups the thread id, turn state, displayed messages and auto-read flag into one value with
 * data-class equality.
 */
package com.quatadex.agent.ui.chat

import com.quatadex.agent.chat.TurnState
import com.quatadex.agent.data.db.entity.MessageEntity

internal data class AutoReadObservation(
    val threadId: Long?,
    val turnState: TurnState?,
    val displayMessages: List<MessageEntity>,
    val autoReadAssistantMessages: Boolean,
)
