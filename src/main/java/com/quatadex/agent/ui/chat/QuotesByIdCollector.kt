/*
 * Re-emits each quote list as a map keyed by id; when ids repeat, associateBy keeps the last
 * quote.
 */
package com.quatadex.agent.ui.chat

import com.quatadex.agent.data.db.entity.QuoteEntity

import kotlinx.coroutines.flow.FlowCollector

internal class QuotesByIdCollector(private val downstream: FlowCollector<Map<Long, QuoteEntity>>) : FlowCollector<List<QuoteEntity>> {
    override suspend fun emit(value: List<QuoteEntity>) {
        downstream.emit(value.associateBy { it.id })
    }
}
