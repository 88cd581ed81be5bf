/*
 * Emits the turn state of one conversation. A null id gives a single Idle. Otherwise it reads the
 * service's map of states by conversation id, uses Idle when this id is missing, and drops
 * repeated equal states before they are throttled.
 */
package com.quatadex.agent.ui.chat

import com.quatadex.agent.chat.TurnState
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.map

/** Body of the `flatMapLatest` that follows the turn state of the selected conversation, throttled while streaming. */
internal suspend fun FlowCollector<Any?>.emitTurnStates(viewModel: ChatViewModel, conversationId: Long?) {
    emitAll(
        if (conversationId == null) {
            flowOf(
                TurnState.Idle
            )
        } else {
            viewModel
                .chatService
                .turnStates
                .map { states -> states[conversationId] ?: TurnState.Idle }
                .distinctUntilChanged()
                .throttleStreaming(
                    viewModel.streamingThrottleMs,
                    viewModel.clock,
                )
        },
    )
}
