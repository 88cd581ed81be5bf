/*
 * Adapts a collector of per-id turn-state maps into a collector of one id's TurnState.
 */
package com.quatadex.agent.ui.chat

import com.quatadex.agent.chat.TurnState

import kotlinx.coroutines.flow.FlowCollector

class ThrottledTurnStateCollector(
    private val downstream: FlowCollector<TurnState>,
    private val tid: Long,
) : FlowCollector<Map<Long, TurnState>> {
    override suspend fun emit(value: Map<Long, TurnState>) {
        // An id absent from the map yields TurnState.Idle; every incoming map emits one value
        // downstream, repeats included.
        downstream.emit(value[tid] ?: TurnState.Idle)
    }
}
