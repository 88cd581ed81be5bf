/*
 * Carries one client fact, keyed by factKey, as an immutable MemoryCommand value.
 */
package com.quatadex.agent.memory

/**
 * Unlike UpdateMemoryItemCommand, expectedVersion here is optional.
 */
data class UpsertClientFactCommand(
    val batchId: String = newBatchId(),
    val actor: String,
    val clientId: Long,
    val factKey: String,
    val valueText: String,
    val valueDecimal: String? = null,
    val unit: String? = null,
    val confidence: String,
    val sourceRef: String? = null,
    val expectedVersion: Long? = null,
    val reason: String
) : MemoryCommand
