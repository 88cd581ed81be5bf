/*
 * Closed set of commit outcomes, each also a CommitResult, so a when over them can be exhaustive.
 * Only Applied and FactConflictCreated carry ids.
 */
package com.quatadex.agent.memory

sealed interface MemoryCommitResult : CommitResult {
    /**
     * Only batchId and opIds are required; the other id lists default to empty and cursorAdvanced
     * to false.
     */
    data class Applied(
        val batchId: String,
        val opIds: List<Long>,
        val affectedItemIds: List<Long> = emptyList(),
        val conflictIds: List<Long> = emptyList(),
        val cursorAdvanced: Boolean = false,
    ) : MemoryCommitResult

    data class FactConflictCreated(
        val batchId: String,
        val opId: Long,
        val conflictId: Long,
        val clientId: Long,
        val factKey: String,
    ) : MemoryCommitResult

    data class NoOp(val reason: String) : MemoryCommitResult
    data class Conflict(val reason: String) : MemoryCommitResult
    data class Rejected(val reason: String) : MemoryCommitResult
}
