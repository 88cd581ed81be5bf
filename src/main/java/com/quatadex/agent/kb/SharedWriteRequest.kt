/*
 * A pending content write to a relative path, tied to a thread turn, with an expiry.
 */
package com.quatadex.agent.kb

data class SharedWriteRequest(
    val id: String,
    val threadId: Long,
    val turnMessageId: Long,
    val relativePath: String,
    val content: String,
    val expiresAt: Long
)
