/*
 * Adapts the op list to a lazy-list item callback: invoke reads the op at the given index and
 * passes MemoryOpLogCard the shared busy flag and two lambdas, one undoing that single op by id
 * and one undoing its whole batch by batchId.
 */
package com.quatadex.agent.ui.admin

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

/** Renders one op log entry together with its op and batch undo actions. */
internal class MemoryOpItemContent(
    private val items: List<MemoryOpUiItem>,
    private val uiState: MemoryAdminUiState,
    private val onUndoOp: (Long) -> Unit,
    private val onUndoBatch: (String) -> Unit
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, i: Int) {
        val item = items[i]
        val isBusy = uiState.isBusy
        // Keyed on the callback and the item, so the lambda is rebuilt only when either changes,
        // not on every recomposition.
        val onUndoOpItem = remember(onUndoOp, item) { { onUndoOp(item.id) } }
        val onUndoBatchItem = remember(onUndoBatch, item) { { onUndoBatch(item.batchId) } }
        MemoryOpLogCard(
            item = item,
            isBusy = isBusy,
            onUndoOp = onUndoOpItem,
            onUndoBatch = onUndoBatchItem
        )
    }
}
