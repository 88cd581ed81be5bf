/*
 * Flow of one id's TurnState, derived from a flow of per-id maps by wrapping each collector.
 */
package com.quatadex.agent.ui.chat

import com.quatadex.agent.chat.TurnState

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class ThrottledTurnStateFlow(
    private val source: Flow<Map<Long, TurnState>>,
    private val tid: Long,
) : Flow<TurnState> {
    override suspend fun collect(collector: FlowCollector<TurnState>) {
        // Each collect call starts its own source collection, and the wrapper adds no buffering,
        // filtering or delay.
        source.collect(ThrottledTurnStateCollector(collector, tid))
    }
}
