package com.quatadex.agent.quote

import com.quatadex.agent.data.db.entity.QuoteEntity
import kotlinx.coroutines.flow.Flow

/** Quote persistence and status module. */
interface QuoteFacade {
    suspend fun saveCalculatedQuote(clientId: Long, calculation: QuoteCalculationResult, createdAt: Long? = null): QuoteEntity
    fun observeQuotesByClient(clientId: Long): Flow<List<QuoteEntity>>
    suspend fun listQuotesByClient(clientId: Long): List<QuoteEntity>
    suspend fun getQuote(quoteId: Long): QuoteEntity?

    /** Returns the quote only if it belongs to the given client. */
    suspend fun getForClient(quoteId: Long, clientId: Long): QuoteEntity? =
        getQuote(quoteId)?.takeIf { it.clientId == clientId }

    /** Marks the quote as sent after checking that it belongs to the given client. */
    suspend fun markSentForClient(quoteId: Long, owner: Long): QuoteEntity {
        // A quote that is missing or owned by another client throws IllegalArgumentException
        // before anything is marked sent.
        getForClient(quoteId, owner)
            ?: throw IllegalArgumentException("当前客户没有这张报价单".toString())
        // markSentToClient takes no client, so this call must stay after the ownership check.
        return markSentToClient(quoteId)
    }

    /** Marks a quote as sent to its client. */
    suspend fun markSentToClient(quoteId: Long): QuoteEntity
}
