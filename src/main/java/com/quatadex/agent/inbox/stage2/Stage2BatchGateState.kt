/*
 * Immutable snapshot of the batch gate; defaults mean no confirmation needed and zero pending
 * counts.
 */
package com.quatadex.agent.inbox.stage2

data class Stage2BatchGateState(
    val requiresConfirmation: Boolean = false,
    val pendingItemsCount: Int = 0,
    val pendingPdfCount: Int = 0,
    val reason: String? = null,
)
