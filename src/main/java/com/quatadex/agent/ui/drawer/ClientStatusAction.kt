/*
 * Wraps a status callback for one client, so invoking it with a new status also forwards that
 * client's id.
 */
package com.quatadex.agent.ui.drawer

import com.quatadex.agent.ui.chat.DrawerClientItem

internal class ClientStatusAction(
    private val onChangeClientStatus: (Long, String) -> Unit,
    private val client: DrawerClientItem,
) : (String) -> Unit {
    override fun invoke(newStatus: String) {
        onChangeClientStatus(client.id, newStatus)
    }
}
