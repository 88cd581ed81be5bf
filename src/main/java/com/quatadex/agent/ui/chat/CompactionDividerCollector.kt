/*
 * Converts each emitted list of compaction events into divider UI models and forwards the result
 * downstream, copying only the id, cutoff message id and creation time.
 */
package com.quatadex.agent.ui.chat

import com.quatadex.agent.data.db.entity.CompactionEventEntity
import com.quatadex.agent.ui.components.CompactionDividerUiModel

import kotlinx.coroutines.flow.FlowCollector

internal class CompactionDividerCollector(private val downstream: FlowCollector<List<CompactionDividerUiModel>>) : FlowCollector<List<CompactionEventEntity>> {
    override suspend fun emit(value: List<CompactionEventEntity>) {
        // Emits one list for each upstream list, in the same order, so an empty event list yields
        // an empty divider list.
        downstream.emit(value.map {
            CompactionDividerUiModel(
                id = it.id,
                cutoffMsgId = it.cutoffMsgId,
                createdAt = it.createdAt
            )
        })
    }
}
