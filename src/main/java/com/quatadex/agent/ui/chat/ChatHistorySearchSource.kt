/*
 * Abstracts a suspending per-thread message search that returns hit records, with a companion
 * instance that does no searching.
 */
package com.quatadex.agent.ui.chat

import com.quatadex.agent.data.search.MessageSearchHit

interface ChatHistorySearchSource {
    suspend fun search(threadId: Long, query: String, limit: Int): List<MessageSearchHit>

    companion object {
        // Source that never returns any hits.
        val Empty = object : ChatHistorySearchSource {
            // All three arguments are ignored, so thread, query and limit change nothing.
            override suspend fun search(threadId: Long, query: String, limit: Int): List<MessageSearchHit> =
                emptyList()
        }
    }
}
