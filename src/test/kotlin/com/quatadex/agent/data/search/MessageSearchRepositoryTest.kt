/*
 * Tests MessageSearchRepository over a real database. searchInThread matches Chinese and Latin
 * terms, ignoring case, only within the given thread. ensureTokenizerVersionInBackground rebuilds
 * the message index only when the stored tokenizer version differs from
 * CjkTokenizer.TOKENIZER_VERSION. rebuildAllIndexes reports how many messages and knowledge-base
 * chunks it indexed. Background work runs in appScope, so the tests join its children before
 * checking results.
 */
package com.quatadex.agent.data.search

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import com.quatadex.agent.data.buildDreamDatabase
import com.quatadex.agent.data.db.entity.DbMetaEntity
import com.quatadex.agent.data.db.entity.KbChunkEntity
import com.quatadex.agent.data.db.entity.KbFileEntity
import com.quatadex.agent.data.db.entity.MessageEntity
import com.quatadex.agent.data.db.entity.MessageFtsEntity
import com.quatadex.agent.data.db.entity.ThreadEntity
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.job
import kotlinx.coroutines.joinAll
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class MessageSearchRepositoryTest {
    private val db = buildDreamDatabase(ApplicationProvider.getApplicationContext<Application>())
    /**
     * The repository launches its background work in this scope. The SupervisorJob keeps one
     * failed child from cancelling the others.
     */
    private val appScope = CoroutineScope(SupervisorJob())
    private val repository = MessageSearchRepository(
        db, db.threadDao(), db.messageDao(), db.messageFtsDao(), db.kbDao(), db.dbMetaDao(), appScope,
    )

    @After
    fun tearDown() = db.close()

    private suspend fun thread() = db.threadDao().insert(ThreadEntity(updatedAt = 1))

    /** Writes a message; [indexed] also writes its index row, as the chat store does. */
    private suspend fun message(threadId: Long, content: String, role: String = "user", status: String = "complete", indexed: Boolean = true): Long {
        val id = db.messageDao().insert(MessageEntity(threadId = threadId, role = role, content = content, status = status, createdAt = 1))
        // The index text is the CjkTokenizer output for the content. With indexed false the
        // message cannot be found until a rebuild.
        if (indexed) db.messageFtsDao().upsert(MessageFtsEntity(id, CjkTokenizer.tokenize(content)))
        return id
    }

    private suspend fun hits(threadId: Long, query: String) = repository.searchInThread(threadId, query).map { it.messageId }

    @Test
    fun searchInThreadFindsChineseAndLatinWordsOfThatThreadOnly() = runBlocking {
        val a = thread()
        val b = thread()
        val tiles = message(a, "客厅和卫生间的瓷砖预算是多少？")
        val kitchen = message(a, "Kitchen cabinets, call 138-1234-5678", role = "assistant")
        val other = message(b, "卫生间防水怎么做")
        assertEquals(listOf(tiles), hits(a, "卫生间"))
        assertEquals(listOf(kitchen), hits(a, "KITCHEN"))
        // The digits at the end of the phone number can be searched on their own.
        assertEquals(listOf(kitchen), hits(a, "5678"))
        assertEquals(listOf(other), hits(b, "卫生间"))
        assertEquals(emptyList<Long>(), hits(b, "瓷砖"))
        // A query made only of spaces and punctuation finds nothing.
        assertEquals(emptyList<Long>(), hits(a, "  ？ "))
    }

    private suspend fun ensureVersionAndWait() {
        repository.ensureTokenizerVersionInBackground()
        // Waits for every job the check launched in appScope, so the index and the stored version
        // can be read right after.
        appScope.coroutineContext.job.children.toList().joinAll()
    }

    @Test
    fun tokenizerVersionCheckRebuildsOnlyWhenTheStoredVersionDiffers() = runBlocking {
        val t = thread()
        val key = MessageSearchRepository.META_KEY_TOKENIZER_VERSION
        val first = message(t, "瓷砖铺贴", indexed = false)
        // A stored version of 0 differs from the current one, so the first check rebuilds the
        // index and the unindexed message becomes findable.
        db.dbMetaDao().upsert(DbMetaEntity(key, "0"))
        ensureVersionAndWait()
        assertEquals(CjkTokenizer.TOKENIZER_VERSION, db.dbMetaDao().get(key)?.value)
        assertEquals(listOf(first), hits(t, "瓷砖"))

        message(t, "瓷砖美缝", indexed = false)
        ensureVersionAndWait()
        // The stored version now matches, so no rebuild runs and the second unindexed message
        // stays out of the results.
        assertEquals(listOf(first), hits(t, "瓷砖"))
    }

    @Test
    fun rebuildAllIndexesReturnsWhatItIndexed() = runBlocking {
        val t = thread()
        val kept = message(t, "防水涂料两遍", indexed = false)
        message(t, "防水工具输出", role = "tool", indexed = false)
        // A rebuild indexes neither the tool message nor the streaming assistant message, so
        // messagesIndexed is 1 and only kept matches.
        message(t, "防水正在生成", role = "assistant", status = "streaming", indexed = false)
        val fileId = db.kbDao().upsertFile(KbFileEntity(relativePath = "a.md", category = "shared", title = "a", sha256 = "x", updatedAt = 1))
        db.kbDao().insertChunks(listOf(KbChunkEntity(fileId = fileId, ord = 0, text = "防水规范"), KbChunkEntity(fileId = fileId, ord = 1, text = "Tile grout")))

        assertEquals(FtsRebuildStats(messagesIndexed = 1, kbChunksIndexed = 2), repository.rebuildAllIndexes())
        assertEquals(listOf(kept), hits(t, "防水"))
        // Both chunks are indexed, so the Latin chunk is found through a query built by
        // FtsQueryBuilder.
        assertEquals(listOf("Tile grout"), db.kbDao().searchAllChunks(FtsQueryBuilder.buildMatchQuery("grout")!!, 10).map { it.text })
    }
}
