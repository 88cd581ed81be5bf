/*
 * Binds an operation's batch id to the batch undo callback.
 */
package com.quatadex.agent.ui.admin

internal class MemoryBatchUndoAction(
    private val onUndoBatch: (String) -> Unit,
    private val op: MemoryOpUiItem,
) : () -> Unit {
    override fun invoke() = onUndoBatch(op.batchId)
}
