/*
 * Describes replacing one memory item with new content, tagged with the version the caller
 * expects; without a passed batch id, each construction calls newBatchId() for one.
 */
package com.quatadex.agent.memory

data class SupersedeMemoryItemCommand(
    val batchId: String = newBatchId(),
    val actor: String,
    val targetItemId: Long,
    val owner: ConversationMemoryOwner? = null,
    val expectedVersion: Long,
    val newContent: String,
    val newKind: String? = null,
    val newLevel: Int? = null,
    val newConfidence: String,
    val pinned: Boolean? = null,
    val validUntil: Long? = null,
    val sourceRef: String? = null,
    val reason: String,
) : MemoryCommand
