/*
 * Binds one session so that invoking it asks the create-client callback for that session's id.
 */
package com.quatadex.agent.ui.inbox

private class CreateClientForSessionAction(
    private val onCreateClientForSession: (String) -> Unit,
    private val session: InboxNeedsClientSessionUi,
) : () -> Unit {
    override fun invoke() {
        onCreateClientForSession(session.sessionId)
    }
}
