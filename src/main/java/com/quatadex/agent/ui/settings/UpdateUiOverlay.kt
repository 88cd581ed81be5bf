package com.quatadex.agent.ui.settings

import com.quatadex.agent.ui.update.UpdateDialogUiState

/** 检查更新进度、更新对话框与 ROM 安装引导的覆盖层状态。 */
internal data class UpdateUiOverlay(
    val isCheckingUpdate: Boolean = false,
    val updateDialogState: UpdateDialogUiState? = null,
    val showInstallGuide: Boolean = false,
)
