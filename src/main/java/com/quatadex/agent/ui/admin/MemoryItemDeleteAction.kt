/*
 * Binds one memory item to the delete callback as a no-argument action.
 */
package com.quatadex.agent.ui.admin

internal class MemoryItemDeleteAction(
    private val onDeleteMemory: (MemoryItemUi) -> Unit,
    private val item: MemoryItemUi,
) : () -> Unit {
    override fun invoke() = onDeleteMemory(item)
}
