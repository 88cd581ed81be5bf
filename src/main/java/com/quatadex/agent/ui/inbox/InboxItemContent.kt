/*
 * Renders one lazy-list row of the inbox's needs-client sessions as a NeedsClientSessionCard. It
 * turns the shared callbacks into per-session actions.
 */
package com.quatadex.agent.ui.inbox

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.quatadex.agent.data.db.entity.ClientEntity
import com.quatadex.agent.data.db.entity.InboxItemEntity

private class InboxItemContent(
    private val items: List<InboxNeedsClientSessionUi>,
    private val uiState: InboxUiState,
    private val onAssignClient: (String, ClientEntity) -> Unit,
    private val onCreateClientForSession: (String) -> Unit,
    private val onKeepDeferred: () -> Unit,
    private val handleOpenInboxFile: (InboxItemEntity) -> Unit,
    private val clientPickerSessionId: MutableState<String?>,
) {
    /**
     * index must be within items, or the lookup throws.
     */
    @Composable
    fun LazyItemScope.Content(index: Int) {
        val sessionUi = items[index]
        // Each lambda is remembered against its callback and session, so it is rebuilt only when
        // one of those changes.
        NeedsClientSessionCard(
            sessionUi,
            uiState.clients,
            remember(onAssignClient, sessionUi) {
                { client: ClientEntity ->
                    onAssignClient(sessionUi.sessionId, client)
                }
            },
            remember(sessionUi) {
                {
                    // Opening the picker only records which session it is for, in the shared
                    // clientPickerSessionId state.
                    clientPickerSessionId.value = sessionUi.sessionId
                }
            },
            remember(onCreateClientForSession, sessionUi) {
                {
                    // Passes only the id and not the whole session.
                    onCreateClientForSession(sessionUi.sessionId)
                }
            },
            onKeepDeferred,
            handleOpenInboxFile,
        )
    }
}
