/*
 * Contract for writing a client's session note at a relative path and refreshing that client's
 * overview.
 */
package com.quatadex.agent.inbox.stage2

import com.quatadex.agent.kb.KbWriteResult

interface Stage2KbStorage {
    suspend fun writeSessionNote(clientId: Long, relativePath: String, content: String): KbWriteResult
    suspend fun refreshClientOverview(clientId: Long)
}
