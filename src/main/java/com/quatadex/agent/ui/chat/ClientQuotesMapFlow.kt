/*
 * Turns a flow of quote lists into a flow of maps keyed by quote id, with QuotesByIdCollector
 * doing the conversion for each collector.
 */
package com.quatadex.agent.ui.chat

import com.quatadex.agent.data.db.entity.QuoteEntity

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class ClientQuotesMapFlow(private val upstream: Flow<List<QuoteEntity>>) : Flow<Map<Long, QuoteEntity>> {
    override suspend fun collect(collector: FlowCollector<Map<Long, QuoteEntity>>) {
        upstream.collect(QuotesByIdCollector(collector))
    }
}
