/*
 * Restores a backup by handing the stream opener to the runner, then writes the outcome into the
 * view model's state and emits a matching toast event.
 */
package com.quatadex.agent.ui.admin

import java.io.InputStream
import kotlinx.coroutines.flow.update

internal class AdminViewModelRestoreFromBackupStreamLambda(
    private val runner: AdminBackupRestoreRunner,
    private val openStream: () -> InputStream,
    private val model: AdminViewModel,
) {
    suspend fun restore() {
        try {
            val result = runner.restoreFromStream(openStream)
            // A pending restart means the backup was only staged, so the manifest details are left
            // out of the message.
            val msg = if (result.pendingRestart) {
                "备份已验证并暂存，下次启动时恢复。请完全关闭后重新打开应用。"
            } else {
                "备份恢复成功（schema v${result.manifest.schemaVersion}，文件 ${result.manifest.workspaceFileCount} 个）"
            }
            model._uiState.update { it.copy(statusMessage = msg) }
            model._events.emit(AdminUiEvent.ShowToast(msg))
        } catch (t: Throwable) {
            // Any Throwable ends up here, and a null message falls back to a fixed
            // validation-failure text.
            val msg = "恢复备份失败：${t.message ?: "压缩包校验未通过"}"
            model._uiState.update { it.copy(errorMessage = msg) }
            model._events.emit(AdminUiEvent.ShowToast(msg))
        } finally {
            // Runs whether the restore succeeded or threw, so the busy flag is always cleared.
            model._uiState.update { it.copy(isBusy = false) }
        }
    }
}
