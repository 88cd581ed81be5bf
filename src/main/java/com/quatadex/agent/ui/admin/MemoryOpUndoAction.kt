/*
 * Binds an operation's id to the single-operation undo callback.
 */
package com.quatadex.agent.ui.admin

internal class MemoryOpUndoAction(
    private val onUndoOp: (Long) -> Unit,
    private val op: MemoryOpUiItem,
) : () -> Unit {
    override fun invoke() = onUndoOp(op.id)
}
