/*
 * Holds one immutable request to change a memory item, as a MemoryCommand value with no logic of
 * its own.
 */
package com.quatadex.agent.memory

/**
 * Only actor, itemId, expectedVersion and reason lack defaults.
 */
data class UpdateMemoryItemCommand(
    val batchId: String = newBatchId(),
    val actor: String,
    val itemId: Long,
    val expectedVersion: Long,
    val content: String? = null,
    val kind: String? = null,
    val level: Int? = null,
    val confidence: String? = null,
    val status: String? = null,
    val supersededBy: Long? = null,
    val pinned: Boolean? = null,
    val validUntil: Long? = null,
    val clearValidUntil: Boolean = false,
    val owner: ConversationMemoryOwner? = null,
    val sourceRef: String? = null,
    val reason: String
) : MemoryCommand
