package com.quatadex.agent.ui.drawer

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.quatadex.agent.ui.chat.DrawerClientItem

/**
 * The list and selected id are captured once; changing either requires a new instance.
 */
private class ItemContent2(
    private val items: List<DrawerClientItem>,
    private val selectedClientId: Long?,
    private val onSelectClient: (Long) -> Unit,
    private val onChangeClientStatus: (Long, String) -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // Throws when index falls outside items.
        val item = items[index]
        val selectedId = selectedClientId
        val id = item.id
        // With no selected id, every row renders unselected.
        val selected = selectedId != null && selectedId == id
        // Callbacks are kept across recompositions until the handler or the client changes
        val onSelect = remember(onSelectClient, item) { ClientSelectAction(onSelectClient, item) }
        val onStatusChange = remember(onChangeClientStatus, item) { ClientStatusAction(onChangeClientStatus, item) }
        DrawerClientRow(
            item,
            selected,
            onSelect,
            onStatusChange
        )
    }
}
