/*
 * Wraps an outer FlowCollector so each StreamEvent passes straight through to it, unchanged.
 */
package com.quatadex.agent.llm

import kotlinx.coroutines.flow.FlowCollector

/** 将收到的事件原样转发给外层 flow。 */
private class StreamEventForwarder(
    private val flowCollector: FlowCollector<StreamEvent>,
) : FlowCollector<StreamEvent> {

    override suspend fun emit(value: StreamEvent) {
        flowCollector.emit(value)
    }
}
