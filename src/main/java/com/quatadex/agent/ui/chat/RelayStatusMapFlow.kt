/*
 * A cold Flow of relay-status bundles: each collect starts a fresh collection of the settings
 * upstream, with every value mapped by a new RelayStatusMapCollector.
 */
package com.quatadex.agent.ui.chat

import com.quatadex.agent.core.settings.AppSettings
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class RelayStatusMapFlow(
    private val upstream: Flow<AppSettings>,
    private val viewModel: ChatViewModel,
) : Flow<ChatViewModel.RelayStatusBundle> {
    override suspend fun collect(collector: FlowCollector<ChatViewModel.RelayStatusBundle>) {
        this.upstream.collect(RelayStatusMapCollector(collector, viewModel))
    }
}
