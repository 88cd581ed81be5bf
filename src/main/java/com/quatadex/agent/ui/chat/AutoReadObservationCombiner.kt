/*
 * Packs one thread's view into an AutoReadObservation, keeping only that thread's turn and the
 * settings' autoReadAloud flag.
 */
package com.quatadex.agent.ui.chat

import com.quatadex.agent.chat.TurnState
import com.quatadex.agent.core.settings.AppSettings
import com.quatadex.agent.data.db.entity.MessageEntity

internal class AutoReadObservationCombiner : suspend (
    Long,
    Map<Long, TurnState>,
    List<MessageEntity>,
    AppSettings,
) -> AutoReadObservation {
    override suspend fun invoke(
        threadId: Long,
        turns: Map<Long, TurnState>,
        messages: List<MessageEntity>,
        settings: AppSettings,
    ): AutoReadObservation {
        // A thread with no entry in turns gives a null turn.
        return AutoReadObservation(
            threadId,
            turns[threadId],
            messages,
            settings.autoReadAloud,
        )
    }
}
