/*
 * Holds a message search result: ids, role, snippet, content, timestamp.
 */
package com.quatadex.agent.data.search

data class MessageSearchHit(
    val messageId: Long,
    val threadId: Long,
    val role: String,
    val snippet: String,
    val content: String,
    val createdAt: Long
)
