/*
 * Bundles several memory commands under one batch id, optionally advancing an extraction cursor.
 */
package com.quatadex.agent.memory

data class CommitBatchCommand(
    val batchId: String = newBatchId(),
    val commands: List<MemoryCommand>,
    val extractionCursor: ExtractionCursorAdvance? = null,
) : MemoryCommand
