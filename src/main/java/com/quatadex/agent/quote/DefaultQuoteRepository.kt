/*
 * Stores calculated quotes through QuoteDao and marks them as sent to the client. Saving encodes
 * the whole QuoteCalculationResult as JSON and keeps its formula version and final total beside it
 * in the entity. It returns the entity carrying the id the DAO generated. Read methods pass
 * straight through to the DAO. Both mark-sent methods share one path that runs the lookup, the
 * flag update and the total recording inside a single QuoteTransactionRunner transaction.
 */
package com.quatadex.agent.quote

import com.quatadex.agent.core.common.AppError
import com.quatadex.agent.core.common.Clock
import com.quatadex.agent.core.common.SystemWallClock
import com.quatadex.agent.data.db.dao.QuoteDao
import com.quatadex.agent.data.db.entity.QuoteEntity
import kotlinx.coroutines.flow.Flow
import kotlinx.serialization.json.Json

/** [QuoteFacade] backed by [QuoteDao], serializing calculations as JSON. */
class DefaultQuoteRepository(
    private val quoteDao: QuoteDao,
    private val quotedTotalFactUpdater: QuotedTotalFactUpdater,
    private val transactionRunner: QuoteTransactionRunner,
    private val clock: Clock = SystemWallClock,
    private val json: Json = Json {
        /**
         * Unknown keys are skipped when this Json decodes, so a payload with fields the current
         * class lacks still decodes.
         */
        ignoreUnknownKeys = true
        /**
         * Default-valued properties are written too, so each stored payload holds every field.
         */
        encodeDefaults = true
    },
) : QuoteFacade {

    override suspend fun saveCalculatedQuote(
        clientId: Long,
        calculation: QuoteCalculationResult,
        createdAt: Long?,
    ): QuoteEntity {
        // A null createdAt falls back to the injected clock.
        val now = createdAt ?: clock.nowMillis()
        val payload = json.encodeToString(QuoteCalculationResult.serializer(), calculation)
        val entity = QuoteEntity(
            clientId = clientId,
            itemsJson = payload,
            formulaVersion = calculation.formulaVersion,
            totalDecimal = calculation.finalTotal,
            sentToClient = false,
            createdAt = now,
        )
        // The DAO's return value is taken as the new row id.
        val id = quoteDao.insert(entity)
        // The result is the in-memory entity with that id, not a row read back from the database.
        return entity.copy(id = id)
    }

    override suspend fun getQuote(quoteId: Long): QuoteEntity? = quoteDao.getById(quoteId)

    override suspend fun getForClient(quoteId: Long, clientId: Long): QuoteEntity? =
        quoteDao.getForClient(quoteId, clientId)

    override fun observeQuotesByClient(clientId: Long): Flow<List<QuoteEntity>> =
        quoteDao.observeByClient(clientId)

    override suspend fun listQuotesByClient(clientId: Long): List<QuoteEntity> =
        quoteDao.listByClient(clientId)

    override suspend fun markSentToClient(quoteId: Long): QuoteEntity = recordSentQuote(quoteId, null)

    override suspend fun markSentForClient(quoteId: Long, owner: Long): QuoteEntity =
        recordSentQuote(quoteId, owner)

    /** Marks the quote as sent and records its total; [owner] restricts the lookup to that client when given. */
    private suspend fun recordSentQuote(quoteId: Long, owner: Long?): QuoteEntity =
        transactionRunner.runInTransaction {
            // With a null owner only the id is checked; otherwise a quote of another client also
            // comes back null and raises AppError.Content.
            val current = (if (owner == null) quoteDao.getById(quoteId) else quoteDao.getForClient(quoteId, owner))
                ?: throw AppError.Content("当前客户没有这张报价单")
            val now = clock.nowMillis()
            // The flag is set only once, but the total below is recorded on every call, including
            // repeat sends.
            if (!current.sentToClient) {
                quoteDao.markSentToClient(quoteId)
            }
            quotedTotalFactUpdater.recordQuotedTotal(
                clientId = current.clientId,
                quoteId = quoteId,
                totalDecimal = current.totalDecimal,
                nowMillis = now,
            )
            // Re-reading returns the stored row after the update; if that read yields null, a copy
            // flagged as sent is returned.
            quoteDao.getById(quoteId) ?: current.copy(sentToClient = true)
        }
}
