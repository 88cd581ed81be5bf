/*
 * Exposes compaction events as divider UI models: each collect starts its own upstream collection,
 * whose lists pass through CompactionDividerCollector before reaching the caller.
 */
package com.quatadex.agent.ui.chat

import com.quatadex.agent.data.db.entity.CompactionEventEntity
import com.quatadex.agent.ui.components.CompactionDividerUiModel

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class CompactionEventsMapFlow(private val upstream: Flow<List<CompactionEventEntity>>) : Flow<List<CompactionDividerUiModel>> {
    override suspend fun collect(collector: FlowCollector<List<CompactionDividerUiModel>>) {
        upstream.collect(CompactionDividerCollector(collector))
    }
}
