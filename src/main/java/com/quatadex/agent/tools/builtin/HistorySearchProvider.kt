/*
 * Contract for searching one thread's messages by a query text, bounded by a limit.
 */
package com.quatadex.agent.tools.builtin

import com.quatadex.agent.data.search.MessageSearchHit

/**
 * 历史检索能力。
 */
interface HistorySearchProvider {
    suspend fun search(threadId: Long, query: String, limit: Int): List<MessageSearchHit>
}
