/*
 * Binds a session to the shared picker state. Invoking it opens the client picker by storing that
 * session's id.
 */
package com.quatadex.agent.ui.inbox

import androidx.compose.runtime.MutableState

private class OpenClientPickerAction(
    private val session: InboxNeedsClientSessionUi,
    private val clientPickerSessionId: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        clientPickerSessionId.value = session.sessionId
    }
}
