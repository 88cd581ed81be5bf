/*
 * Renders the fact card at one list index, passing it the shared busy flag and an edit action
 * bound to that fact.
 */
package com.quatadex.agent.ui.admin

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

internal class FactItemsContent(
    private val items: List<ClientFactUi>,
    private val uiState: MemoryAdminUiState,
    private val onOpenEditFact: (ClientFactUi) -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // Throws if index is outside items, so the list's item count must equal items.size.
        val ui = items[index]
        // Read on every invocation, so all cards show the same busy state.
        val busy = uiState.isBusy
        // Kept across recompositions until the callback or the fact changes
        val onOpenEdit = remember(onOpenEditFact, ui) { ClientFactEditAction(onOpenEditFact, ui) }
        ClientFactAdminCard(
            ui,
            busy,
            onOpenEdit,
        )
    }
}
