package com.quatadex.agent.ui.admin

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.quatadex.agent.core.common.DispatchersProvider
import com.quatadex.agent.core.settings.SettingsRepository
import com.quatadex.agent.inbox.stage2.Stage2RunSummary
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class AdminViewModel(
    private val settingsRepository: SettingsRepository,
    private val dispatchers: DispatchersProvider,
    private val inboxOpsDataSource: AdminInboxOpsDataSource? = null,
) : ViewModel() {

    private val _uiState = MutableStateFlow(AdminUiState())
    /**
     * A slow collector can fall up to 8 toasts behind before emit suspends; with no collector,
     * toasts are dropped.
     */
    private val _events = MutableSharedFlow<AdminUiEvent>(extraBufferCapacity = 8)

    private companion object {
        const val AUTO_PAUSED_MESSAGE = "中转站认证/余额异常，已自动暂停后台整理"
        const val BUDGET_BLOCKED_MESSAGE = "已达今日 Stage 2 预算上限，将于次日 00:00 自动恢复"
    }

    fun toggleInboxProcessingPaused() {
        viewModelScope.launch(dispatchers.io) {
            val updated = settingsRepository.update { settings ->
                settings.copy(inboxProcessingPaused = !settings.inboxProcessingPaused)
            }
            // Pending work is enqueued only on resume; pausing does not cancel queued work here.
            if (!updated.inboxProcessingPaused) {
                inboxOpsDataSource?.enqueueStage2IfNeeded()
            }
            val message = if (updated.inboxProcessingPaused) {
                "已暂停收件箱 Stage 2 后台整理"
            } else {
                "已恢复收件箱 Stage 2 后台整理"
            }
            _uiState.update {
                it.copy(
                    isInboxProcessingPaused = updated.inboxProcessingPaused,
                    dailyBudgetMessage = message,
                )
            }
            _events.emit(AdminUiEvent.ShowToast(message))
        }
    }

    fun triggerStage2Processing(ignoreBatchLimit: Boolean = false) {
        val ops = inboxOpsDataSource
        // Without a data source, only a placeholder toast is shown.
        if (ops == null) {
            showPlaceholderToast("收件箱后台整理")
            return
        }
        // Skips the trigger while the screen reports other work in progress.
        if (_uiState.value.isBusy()) return

        viewModelScope.launch(dispatchers.io) {
            // Clears the previous run's messages so stale text is not shown during this run.
            _uiState.update { it.copy(isTriggerRunning = true, dailyBudgetMessage = null, errorMessage = null) }
            try {
                val settings = settingsRepository.getCurrentSettings()
                // A manual trigger also lifts a pause, so later background runs resume as well.
                if (settings.inboxProcessingPaused) {
                    settingsRepository.setInboxProcessingPaused(false)
                }
                val summary = ops.triggerStage2Now(ignoreBatchLimit = ignoreBatchLimit)
                if (summary.stoppedByLargeBatchGate) {
                    _uiState.update {
                        it.copy(
                            showLargeBatchConfirmDialog = true,
                            largeBatchPendingCount = summary.batchGateState.pendingItemsCount,
                            largeBatchPendingPdfCount = summary.batchGateState.pendingPdfCount,
                            largeBatchGateReason = summary.batchGateState.reason,
                        )
                    }
                    // Returning here still runs the finally block, so isTriggerRunning is cleared
                    // while the confirm dialog stays open.
                    return@launch
                }
                val message = buildStage2SummaryMessage(summary)
                _uiState.update { it.copy(dailyBudgetMessage = message, showLargeBatchConfirmDialog = false) }
                _events.emit(AdminUiEvent.ShowToast(message))
            } catch (t: Throwable) {
                _uiState.update {
                    it.copy(errorMessage = "后台整理执行失败：${t.message ?: "未知错误"}")
                }
            } finally {
                _uiState.update { it.copy(isTriggerRunning = false) }
            }
        }
    }

    fun confirmLargeBatchProcessing() {
        _uiState.update { it.copy(showLargeBatchConfirmDialog = false) }
        // The rerun skips the large-batch gate that stopped the previous run.
        triggerStage2Processing(ignoreBatchLimit = true)
    }

    fun dismissLargeBatchConfirmDialog() {
        _uiState.update { it.copy(showLargeBatchConfirmDialog = false) }
    }

    fun retryFailedInboxItem(itemId: Long) {
        val ops = inboxOpsDataSource ?: return
        viewModelScope.launch(dispatchers.io) {
            // Any failure, not only a missing failed item, is reported as nothing to retry.
            val summary = runCatching {
                ops.retryFailedItem(itemId)
            }.getOrNull()
            val message = when {
                summary == null -> "当前暂无可重试的失败条目"
                summary.stoppedByAuthPause -> AUTO_PAUSED_MESSAGE
                summary.stoppedByBudgetLimit -> BUDGET_BLOCKED_MESSAGE
                else -> "后台重试完成：提取 ${summary.extractedCount} 条，归档 ${summary.archivedSessions} 个会话"
            }
            _events.emit(AdminUiEvent.ShowToast(message))
        }
    }

    private fun buildStage2SummaryMessage(summary: Stage2RunSummary): String {
        // Auth pause is checked before budget, so when both flags are set the auth message wins.
        if (summary.stoppedByAuthPause) return AUTO_PAUSED_MESSAGE
        if (summary.stoppedByBudgetLimit) return BUDGET_BLOCKED_MESSAGE
        return buildString {
            append("后台整理完成：提取 ")
            append(summary.extractedCount)
            append(" 条，归档 ")
            append(summary.archivedSessions)
            append(" 个会话")
            // The skipped part is appended only when nonzero, e.g. "提取 3 条，归档 1 个会话，跳过坏文件 2 条".
            if (summary.failedContentCount > 0) {
                append("，跳过坏文件 ")
                append(summary.failedContentCount)
                append(" 条")
            }
        }
    }
}
