/*
 * Renders the drawer row for one list position: it takes the client at that index, marks it
 * selected when its id equals the selected id, and passes select and status actions bound to that
 * client to DrawerClientRow.
 */
package com.quatadex.agent.ui.drawer

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.quatadex.agent.ui.chat.DrawerClientItem

private class ItemContent(
    private val items: List<DrawerClientItem>,
    private val selectedClientId: Long?,
    private val onSelectClient: (Long) -> Unit,
    private val onChangeClientStatus: (Long, String) -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The index must be within items, or the lookup throws.
        val item = items[index]
        val selectedId = selectedClientId
        val id = item.id
        // A null selection leaves every row unselected.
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
