package com.quatadex.agent.ui.chat

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flowOf

/** Body of the `flatMapLatest` that maps the selected client to its open fact conflicts. */
internal suspend fun FlowCollector<Any?>.emitOpenFactConflicts(viewModel: ChatViewModel, item: DrawerClientItem?) {
    emitAll(
        if (item == null) {
            flowOf(emptyList())
        } else {
            // combine waits until both sources have emitted once, then recombines whenever either
            // the conflicts or the client's facts change.
            combine(
                viewModel.dataSource.observeOpenFactConflicts(item.id),
                viewModel.dataSource.observeClientFacts(item.id),
                OpenFactConflictsCombiner(),
            )
        },
    )
}
