/*
 * Holds one immutable snapshot of everything the inbox screen renders: per-stage counts, the pause
 * and WeChat binding flags, grouped sessions that still need a client, the client list, recent
 * items, create-client dialog state and the batch-gate state. Every field has a default, so
 * `InboxUiState()` is a valid empty screen.
 */
package com.quatadex.agent.ui.inbox

import com.quatadex.agent.data.db.entity.ClientEntity
import com.quatadex.agent.data.db.entity.InboxItemEntity
import com.quatadex.agent.inbox.stage2.Stage2BatchGateState

data class InboxUiState(
    val pendingCount: Int = 0,
    val needsClientCount: Int = 0,
    val archivedCount: Int = 0,
    val failedCount: Int = 0,
    val isProcessingPaused: Boolean = false,
    val isWeChatBound: Boolean = false,
    val isWeChatExpired: Boolean = false,
    val needsClientSessions: List<InboxNeedsClientSessionUi> = emptyList(),
    val clients: List<ClientEntity> = emptyList(),
    val recentItems: List<InboxItemEntity> = emptyList(),
    val createForSessionId: String? = null,
    val createClientError: String? = null,
    val batchGateState: Stage2BatchGateState = Stage2BatchGateState(),
)
