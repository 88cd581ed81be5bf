/*
 * Binds one memory item to the pin toggle callback, taking no arguments.
 */
package com.quatadex.agent.ui.admin

internal class MemoryItemTogglePinAction(
    private val onTogglePinMemory: (MemoryItemUi) -> Unit,
    private val item: MemoryItemUi,
) : () -> Unit {
    override fun invoke() = onTogglePinMemory(item)
}
