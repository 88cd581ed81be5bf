/*
 * Renders the drawer row for the client at one lazy-list position, and binds the selection and
 * status-change callbacks to that client.
 */
package com.quatadex.agent.ui.drawer

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import com.quatadex.agent.ui.chat.DrawerClientItem

@Composable
fun ClientDrawerItemContent(
    scope: LazyItemScope,
    index: Int,
    items: List<DrawerClientItem>,
    selectedClientId: Long?,
    onSelectClient: (DrawerClientItem) -> Unit,
    onChangeClientStatus: (DrawerClientItem, Boolean) -> Unit,
) {
    // The index must lie within items, or this lookup throws.
    val client = items[index]
    DrawerClientRow(
        item = client,
        isSelected = selectedClientId == client.id,
        onSelect = { onSelectClient(client) },
        onStatusChange = { cleaned -> onChangeClientStatus(client, cleaned) },
    )
}
