/*
 * Resets one failed inbox item and, only when the reset affected something, unpauses inbox
 * processing, queues stage-two work and reports success.
 */
package com.quatadex.agent.ui.admin

import kotlinx.coroutines.flow.update

internal class AdminViewModelRetryFailedInboxItemLambda(
    private val ops: AdminInboxOpsDataSource,
    private val itemId: Long,
    private val model: AdminViewModel,
) {
    suspend fun retry() {
        val resetCount = ops.retryFailedItem(itemId)
        // A count of zero or less means nothing was reset, so no setting, queue or message
        // changes.
        if (resetCount <= 0) return
        val settings = model.settingsRepository.getCurrentSettings()
        // Unpausing updates both the repository and the UI state so they stay in step.
        if (settings.inboxProcessingPaused) {
            model.settingsRepository.setInboxProcessingPaused(false)
            model._uiState.update { it.copy(inboxProcessingPaused = false) }
        }
        ops.enqueueStage2IfNeeded()
        val text = "已重置失败条目 #$itemId 并重新加入后台整理队列"
        model._uiState.update { it.copy(statusMessage = text, errorMessage = null) }
        model._events.emit(AdminUiEvent.ShowToast(text))
    }
}
