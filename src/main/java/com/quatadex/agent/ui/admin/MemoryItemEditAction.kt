/*
 * Binds one memory item to the edit callback as a no-argument action.
 */
package com.quatadex.agent.ui.admin

internal class MemoryItemEditAction(
    private val onOpenEditMemory: (MemoryItemUi) -> Unit,
    private val item: MemoryItemUi,
) : () -> Unit {
    override fun invoke() = onOpenEditMemory(item)
}
