package com.quatadex.agent.llm

import kotlinx.coroutines.flow.FlowCollector

import kotlin.jvm.internal.Ref

/**
 * Forwards each stream event to [collector], first setting
 * [emittedVisibleOutput] when visible output passes through: a non-empty
 * TextDelta or any ToolCallDelta.
 */
internal class StreamAttemptEmitter(
    private val emittedVisibleOutput: Ref.BooleanRef,
    private val collector: FlowCollector<StreamEvent>,
) {
    suspend fun emit(event: StreamEvent) {
        // The flag is set before forwarding, so it stays true even if collector.emit throws. An
        // empty TextDelta never sets it.
        when (event) {
            is StreamEvent.TextDelta -> if (event.text.isNotEmpty()) emittedVisibleOutput.element = true
            is StreamEvent.ToolCallDelta -> emittedVisibleOutput.element = true
            else -> {}
        }
        collector.emit(event)
    }
}
