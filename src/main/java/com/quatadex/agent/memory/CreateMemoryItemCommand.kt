/*
 * Carries one memory item to create, together with the actor and reason. As a MemoryCommand, it
 * can be sent alone or placed in a CommitBatchCommand.
 */
package com.quatadex.agent.memory

data class CreateMemoryItemCommand(
    val batchId: String = newBatchId(),
    val actor: String,
    val scope: String,
    val clientId: Long? = null,
    val level: Int,
    val kind: String,
    val content: String,
    val confidence: String,
    val pinned: Boolean = false,
    val validUntil: Long? = null,
    val sourceRef: String? = null,
    val reason: String,
) : MemoryCommand
