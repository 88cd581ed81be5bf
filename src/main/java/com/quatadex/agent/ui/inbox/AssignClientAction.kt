/*
 * Binds one session so that a picked client is passed, together with that session's id, to the
 * assign callback.
 */
package com.quatadex.agent.ui.inbox

import com.quatadex.agent.data.db.entity.ClientEntity

private class AssignClientAction(
    private val onAssignClient: (String, ClientEntity) -> Unit,
    private val session: InboxNeedsClientSessionUi,
) : (ClientEntity) -> Unit {
    override fun invoke(client: ClientEntity) {
        onAssignClient(session.sessionId, client)
    }
}
