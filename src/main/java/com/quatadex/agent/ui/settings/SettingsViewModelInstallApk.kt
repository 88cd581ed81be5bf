package com.quatadex.agent.ui.settings

import com.quatadex.agent.ui.update.UpdateDialogUiState
import com.quatadex.agent.update.InstallLaunchResult
import java.io.File

/**
 * Guarded so that a stale preparation is never acted on.
 */
internal fun SettingsViewModel.runInstallApk(
    launcher: UpdateInstallLauncher,
    apkFile: File,
    dialog: UpdateDialogUiState,
) {
    val result: InstallLaunchResult = launcher.prepareInstall(apkFile, dialog.manifest)
    // Drop the result if the dialog changed while the install was being prepared
    if (updateOverlay.value.updateDialogState != dialog) return
    // Only a result for the dialog that is still shown, compared by equality, reaches
    // handleInstallResult.
    handleInstallResult(result)
}
