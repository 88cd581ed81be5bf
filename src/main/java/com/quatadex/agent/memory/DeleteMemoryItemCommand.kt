/*
 * Names one memory item to delete by its id and expected version, with the actor and reason. The
 * owner is optional and defaults to null.
 */
package com.quatadex.agent.memory

data class DeleteMemoryItemCommand(
    val owner: ConversationMemoryOwner? = null,
    val batchId: String = newBatchId(),
    val actor: String,
    val itemId: Long,
    val expectedVersion: Long,
    val reason: String,
) : MemoryCommand
