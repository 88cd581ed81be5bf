/*
 * Gathers the import screen's clients, selected client, progress, any pending large-batch
 * confirmation and any scan error into one immutable state.
 */
package com.quatadex.agent.ui.inbox

import com.quatadex.agent.data.db.entity.ClientEntity
import com.quatadex.agent.inbox.saf.ImportProgressState

/**
 * With all defaults this is the idle state: no clients, nothing selected, a fresh
 * ImportProgressState, nothing to confirm and no error.
 */
data class LocalImportUiState(
    val clients: List<ClientEntity> = emptyList(),
    val selectedClientId: Long? = null,
    val progress: ImportProgressState = ImportProgressState(),
    val pendingConfirmation: LargeBatchConfirmationState? = null,
    val scanError: String? = null,
)
