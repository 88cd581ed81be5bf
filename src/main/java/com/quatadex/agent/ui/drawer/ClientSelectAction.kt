/*
 * Adapts a select callback into a no-argument action that passes one client's id.
 */
package com.quatadex.agent.ui.drawer

import com.quatadex.agent.ui.chat.DrawerClientItem

internal class ClientSelectAction(
    private val onSelectClient: (Long) -> Unit,
    private val client: DrawerClientItem,
) : () -> Unit {
    override fun invoke() {
        onSelectClient(client.id)
    }
}
