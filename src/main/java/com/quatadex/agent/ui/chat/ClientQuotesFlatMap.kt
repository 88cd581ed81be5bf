package com.quatadex.agent.ui.chat

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flowOf

/** Body of the `flatMapLatest` that maps the selected client to its quotes. */
internal suspend fun FlowCollector<Any?>.emitClientQuotes(viewModel: ChatViewModel, item: DrawerClientItem?) {
    val facade = viewModel.quoteFacade
    emitAll(
        if (item == null || facade == null) {
            flowOf(emptyMap())
        } else {
            ClientQuotesMapFlow(facade.observeQuotesByClient(item.id))
        },
    )
}
