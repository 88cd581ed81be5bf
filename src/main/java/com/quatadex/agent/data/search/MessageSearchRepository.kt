/*
 * Searches chat messages through a full-text index, and rebuilds the message and knowledge-base
 * indexes from their source tables. A search turns the user's text into a match query with
 * FtsQueryBuilder, drops hits that fail isIndexableMessage, and adds a snippet built around the
 * first query word. A rebuild pages through each thread's messages and all knowledge-base chunks
 * and tokenizes them with CjkTokenizer. It then replaces both index tables and stores the
 * tokenizer version in one database transaction. A mutex lets only one rebuild run at a time, and
 * ensureTokenizerVersionInBackground starts a rebuild on the app scope when the stored version
 * differs.
 */
package com.quatadex.agent.data.search

import androidx.room.withTransaction

import com.quatadex.agent.core.common.DefaultDispatchersProvider
import com.quatadex.agent.core.common.DispatchersProvider
import com.quatadex.agent.data.db.DreamDatabase
import com.quatadex.agent.data.db.dao.DbMetaDao
import com.quatadex.agent.data.db.dao.KbDao
import com.quatadex.agent.data.db.dao.MessageDao
import com.quatadex.agent.data.db.dao.MessageFtsDao
import com.quatadex.agent.data.db.dao.ThreadDao
import com.quatadex.agent.data.db.entity.DbMetaEntity
import com.quatadex.agent.data.db.entity.KbFtsEntity
import com.quatadex.agent.data.db.entity.MessageEntity
import com.quatadex.agent.data.db.entity.MessageFtsEntity

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

class MessageSearchRepository(
    private val database: DreamDatabase,
    private val threadDao: ThreadDao,
    private val messageDao: MessageDao,
    private val messageFtsDao: MessageFtsDao,
    private val kbDao: KbDao,
    private val dbMetaDao: DbMetaDao,
    private val appScope: CoroutineScope,
    private val dispatchers: DispatchersProvider = DefaultDispatchersProvider()
) {
    /**
     * Held for a whole rebuild, so two rebuilds cannot interleave their deletes and inserts on the
     * index tables.
     */
    private val rebuildMutex = Mutex()

    suspend fun searchInThread(threadId: Long, query: String, limit: Int = DEFAULT_LIMIT): List<MessageSearchHit> = withContext(dispatchers.io) {
        // When the builder returns null, the search returns an empty list without querying the
        // database.
        val ftsQuery = FtsQueryBuilder.buildMatchQuery(query) ?: return@withContext emptyList()
        // A limit of 0 becomes 1 and 500 becomes 50. Filtering runs after the database limit is
        // applied, so fewer than safeLimit hits may come back.
        val safeLimit = limit.coerceIn(1, MAX_LIMIT)
        messageFtsDao.searchInThread(threadId, ftsQuery, safeLimit)
            .asSequence()
            .filter { isIndexableMessage(it) }
            .map { entity ->
                MessageSearchHit(
                    messageId = entity.id,
                    threadId = entity.threadId,
                    role = entity.role,
                    snippet = buildSnippet(entity.content, query),
                    content = entity.content,
                    createdAt = entity.createdAt
                )
            }
            .toList()
    }

    fun ensureTokenizerVersionInBackground() {
        appScope.launch(dispatchers.io) {
            // runCatching swallows any failure. The version row is written only inside the
            // rebuild's transaction, so a failed rebuild leaves the old value and a later call
            // tries again.
            runCatching {
                val current = dbMetaDao.get(META_KEY_TOKENIZER_VERSION)?.value
                // Rebuild the indexes whenever the stored tokenizer version is not the current one ("1").
                if (current != "1") {
                    rebuildAllIndexes()
                }
            }
        }
    }

    suspend fun rebuildAllIndexes(): FtsRebuildStats = withContext(dispatchers.io) {
        rebuildMutex.withLock {
            val messageEntries = buildList {
                // first() takes one snapshot of the thread list, so threads created during the
                // rebuild are not indexed.
                threadDao.observeAll().first().forEach { thread ->
                    var beforeId: Long? = null
                    while (true) {
                        // beforeId starts null and then takes the id of the last row of each full
                        // page.
                        val page = messageDao.listPageDesc(thread.id, beforeId, REBUILD_PAGE_SIZE)
                        if (page.isEmpty()) break

                        run {
                            for (message in page) {
                                if (!isIndexableMessage(message)) continue
                                val tokenized = CjkTokenizer.tokenize(message.content)
                                if (tokenized.isNotEmpty()) {
                                    add(MessageFtsEntity(rowId = message.id, tokens = tokenized))
                                }
                            }
                        }

                        // A short page ends the thread without one more query; for example, 450
                        // messages are read as pages of 200, 200 and 50.
                        if (page.size < REBUILD_PAGE_SIZE) break
                        beforeId = page.last().id
                    }
                }
            }
            val kbEntries = kbDao.listAllChunks().mapNotNull { chunk ->
                val tokenized = CjkTokenizer.tokenize(chunk.text).ifEmpty { return@mapNotNull null }
                KbFtsEntity(rowId = chunk.id, tokens = tokenized)
            }

            // All tokenizing is done before this block, so the transaction holds only deletes and
            // inserts. Readers never see a half-filled index, and the version is recorded only
            // when both tables were rewritten.
            database.withTransaction {
                messageFtsDao.deleteAll()
                messageEntries.chunked(UPSERT_BATCH_SIZE).forEach { batch ->
                    messageFtsDao.upsertAll(batch)
                }
                kbDao.deleteAllFts()
                kbEntries.chunked(UPSERT_BATCH_SIZE).forEach { batch ->
                    kbDao.upsertFtsAll(batch)
                }
                dbMetaDao.upsert(DbMetaEntity(META_KEY_TOKENIZER_VERSION, "1"))
            }

            FtsRebuildStats(
                messagesIndexed = messageEntries.size,
                kbChunksIndexed = kbEntries.size
            )
        }
    }

    companion object {
        const val DEFAULT_LIMIT = 20
        const val MAX_LIMIT = 50
        const val META_KEY_TOKENIZER_VERSION = "tokenizer_version"
        private const val REBUILD_PAGE_SIZE = 200
        private const val UPSERT_BATCH_SIZE = 200

        /**
         * The same rule is used when indexing and when returning search hits.
         */
        fun isIndexableMessage(message: MessageEntity): Boolean {
            return message.status == "complete" &&
                (message.role == "user" || message.role == "assistant") &&
                message.content.isNotBlank()
        }

        internal fun buildSnippet(content: String, query: String, maxLen: Int = 80): String {
            val clean = content.replace('\n', ' ').trim()
            if (clean.length <= maxLen) return clean

            val firstToken = query.trim().split(Regex("\\s+"))
                .firstOrNull()
                .orEmpty()
            // The first whitespace-separated word of the query is matched without regard to case;
            // a blank query has no match, so the text is simply cut at maxLen.
            val matchIndex = if (firstToken.isEmpty()) -1 else clean.indexOf(firstToken, ignoreCase = true)
            if (matchIndex < 0) return clean.take(maxLen) + "…"

            val contextRadius = 20
            // Example: a match at index 100 in a 300-character text gives from 80 and to 160, so
            // the snippet is "…" plus characters 80 to 159 plus "…". A match at index 10 gives
            // from 0 and no leading ellipsis.
            val from = (matchIndex - contextRadius).coerceAtLeast(0)
            val to = (from + maxLen).coerceAtMost(clean.length)
            return buildString {
                if (from > 0) {
                    append('…')
                }
                append(clean.substring(from, to))
                if (to < clean.length) {
                    append('…')
                }
            }
        }
    }
}
