/*
 * Renders the memory card at one list index. It passes the card the shared busy flag and three
 * actions bound to that item: toggle pin, edit and delete.
 */
package com.quatadex.agent.ui.admin

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

internal class MemoryItemsContent(
    private val items: List<MemoryItemUi>,
    private val uiState: MemoryAdminUiState,
    private val onTogglePinMemory: (MemoryItemUi) -> Unit,
    private val onOpenEditMemory: (MemoryItemUi) -> Unit,
    private val onDeleteMemory: (MemoryItemUi) -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // Throws if index is outside items, so the list's item count must equal items.size.
        val ui = items[index]
        // Read on every invocation, so all cards share one busy state.
        val busy = uiState.isBusy
        // Actions are kept across recompositions until the callback or the item changes
        val onTogglePin = remember(onTogglePinMemory, ui) { MemoryItemTogglePinAction(onTogglePinMemory, ui) }
        val onOpenEdit = remember(onOpenEditMemory, ui) { MemoryItemEditAction(onOpenEditMemory, ui) }
        val onDelete = remember(onDeleteMemory, ui) { MemoryItemDeleteAction(onDeleteMemory, ui) }
        // The arguments are positional, so their order must match the card's parameter order.
        MemoryItemAdminCard(
            ui,
            busy,
            onTogglePin,
            onOpenEdit,
            onDelete,
        )
    }
}
