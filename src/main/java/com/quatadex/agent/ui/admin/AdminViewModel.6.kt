package com.quatadex.agent.ui.admin

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.quatadex.agent.core.common.DispatchersProvider
import com.quatadex.agent.core.settings.ConfigManager
import com.quatadex.agent.inbox.ilink.ILinkRawLogBuffer
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import java.io.InputStream

class AdminViewModel(
    private val configManager: ConfigManager,
    private val dispatchers: DispatchersProvider,
    private val iLinkRawLogBuffer: ILinkRawLogBuffer?,
    private val backupRestoreRunner: AdminBackupRestoreRunner?,
) : ViewModel() {

    private val _uiState = MutableStateFlow(AdminUiState())

    /**
     * With 32 slots of extra buffer, tryEmit from the non-suspending methods succeeds without
     * waiting. With no collector, events are not kept.
     */
    private val _events = MutableSharedFlow<AdminUiEvent>(extraBufferCapacity = 32)

    /** 导入配置 JSON；口令为空白时按无口令处理。 */
    fun importConfigJson(jsonText: String, passphrase: String) {
        // Blank input is rejected without launching work or touching isLoading.
        if (jsonText.isBlank()) {
            _uiState.update {
                it.copy(
                    configImportError = "请先粘贴配置 JSON 内容",
                )
            }
            return
        }
        viewModelScope.launch(dispatchers.io) {
            _uiState.update {
                it.copy(
                    isLoading = true,
                    configImportError = null,
                )
            }
            try {
                val summary = configManager.importConfigJson(
                    jsonText = jsonText,
                    passphrase = passphrase.takeIf { !it.isBlank() },
                )
                _uiState.update {
                    it.copy(
                        configImportSuccess = buildString {
                            // For example, schema version 3 reads "配置导入成功（schema v3）".
                            append("配置导入成功（schema v").append(summary.schemaVersion).append("）")
                            if (summary.adminPasswordReset) {
                                append("，管理员密码已重置")
                            }
                        },
                        isImportConfigDialogOpen = false,
                        configImportError = null,
                    )
                }
                // Reloads only after the success state is set; a failure skips both the reload and
                // the toast.
                reloadFromStore()
                _events.emit(AdminUiEvent.ShowToast("配置已成功导入"))
            } catch (error: Throwable) {
                _uiState.update {
                    it.copy(
                        configImportError = error.message ?: "导入配置失败",
                    )
                }
            } finally {
                // Clears loading on both success and failure.
                _uiState.update {
                    it.copy(
                        isLoading = false,
                    )
                }
            }
        }
    }

    /** 打开 iLink 日志查看弹窗，并快照当前日志（newest-first）。 */
    fun openInboxLogsDialog() {
        // With no log buffer the dialog opens with an empty list.
        val snapshot = iLinkRawLogBuffer?.snapshotNewestFirst().orEmpty()
        _uiState.update {
            it.copy(
                isInboxLogsDialogOpen = true,
                inboxRawLogs = snapshot,
            )
        }
    }

    fun dismissInboxLogsDialog() {
        _uiState.update {
            it.copy(
                isInboxLogsDialogOpen = false,
            )
        }
    }

    /** 清空 iLink 日志缓冲及弹窗中的日志列表。 */
    fun clearInboxLogs() {
        iLinkRawLogBuffer?.clear()
        _uiState.update {
            it.copy(
                inboxRawLogs = emptyList(),
            )
        }
        _events.tryEmit(AdminUiEvent.ShowToast("已清空 iLink 调试日志"))
    }

    /** 一键复制全部日志到剪贴板（按 newest-first 顺序）。 */
    fun copyAllInboxLogs() {
        // Copies the snapshot taken when the dialog opened, so entries logged after that are not
        // included. An empty list emits no events.
        val entries = _uiState.value.inboxRawLogs
        if (entries.isEmpty()) return
        val text = entries.joinToString(separator = "\n") { entry ->
            "#${entry.seq} [${entry.direction}] ${entry.endpoint} HTTP=${entry.httpStatus}\n${entry.sanitizedJson}"
        }
        _events.tryEmit(
            AdminUiEvent.CopyToClipboard(
                label = "iLink 脱敏调试日志",
                text = text,
            )
        )
        _events.tryEmit(AdminUiEvent.ShowToast("已复制 ${entries.size} 条脱敏调试日志"))
    }

    /** 尚未开放的功能入口：仅 toast 提示。 */
    fun showPlaceholderToast(featureName: String) {
        _events.tryEmit(
            AdminUiEvent.ShowToast(message = "${featureName}将在后续阶段开放")
        )
    }

    fun openRestoreConfirmDialog() {
        _uiState.update {
            it.copy(
                isRestoreConfirmDialogOpen = true,
                backupResultMessage = null,
            )
        }
    }

    fun dismissRestoreConfirmDialog() {
        _uiState.update {
            it.copy(isRestoreConfirmDialogOpen = false)
        }
    }

    /** 从备份流恢复；没有恢复执行器或正忙时直接忽略。 */
    fun restoreFromBackupStream(openStream: () -> InputStream) {
        val runner = backupRestoreRunner ?: return
        // A second restore request is dropped while busy, not queued.
        if (_uiState.value.isBusy) return
        // State is updated on the caller's thread before the coroutine starts, so the dialog
        // closes and loading shows at once.
        _uiState.update {
            it.copy(
                configImportSuccess = null,
                backupResultMessage = null,
                isLoading = true,
                isRestoreConfirmDialogOpen = false,
            )
        }
        viewModelScope.launch(dispatchers.io) {
            runner.run(openStream = openStream, host = this@AdminViewModel)
        }
    }

}
