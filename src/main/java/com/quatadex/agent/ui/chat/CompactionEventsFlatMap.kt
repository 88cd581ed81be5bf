package com.quatadex.agent.ui.chat

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flowOf

/** Body of the `flatMapLatest` that maps the selected conversation to its compaction events. */
internal suspend fun FlowCollector<Any?>.emitCompactionEvents(viewModel: ChatViewModel, conversationId: Long?) {
    emitAll(
        if (conversationId == null) {
            // No selected conversation emits one empty list instead of the previous conversation's
            // events.
            flowOf(emptyList())
        } else {
            CompactionEventsMapFlow(viewModel.dataSource.observeCompactionEvents(conversationId))
        },
    )
}
