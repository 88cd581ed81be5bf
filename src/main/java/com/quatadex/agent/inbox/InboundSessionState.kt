package com.quatadex.agent.inbox

import kotlinx.serialization.Serializable

/**
 * One continuous inbound conversation with a contact.
 */
@Serializable
data class InboundSessionState(
    val sessionId: String,
    val fromUserId: String,
    val firstMessageAtMillis: Long,
    val lastMessageAtMillis: Long,
    val itemCount: Int,
    val latestContextToken: String?,
    val menuSent: Boolean = false,
    val menuSentAtMillis: Long? = null,
    /** clientMessageId of each item that was an option on the sent menu; empty when none sent yet. */
    val menuClientIds: List<Long> = emptyList(),
    val resolved: Boolean = false,
)
