package com.quatadex.agent.ui.settings

import com.quatadex.agent.ui.update.UpdateDownloadPhase
import com.quatadex.agent.update.ApkDownloadState
import com.quatadex.agent.update.ApkDownloaderAndVerifier
import com.quatadex.agent.update.UpdateManifest

internal suspend fun SettingsViewModel.startUpdateDownloadJob(
    downloader: ApkDownloaderAndVerifier,
    manifest: UpdateManifest,
) {
    // Reset before collecting, so a retry never shows the previous attempt's bytes, file or error;
    // -1 marks the total as unknown.
    mutateDownload(manifest) {
        it.copy(
            phase = UpdateDownloadPhase.DOWNLOADING,
            bytesDownloaded = 0L,
            totalBytes = -1L,
            apkFile = null,
            errorMessage = null,
        )
    }

    downloader.downloadAndVerify(manifest).collect { state ->
        when (state) {
            is ApkDownloadState.Downloading -> {
                mutateDownload(manifest) {
                    it.copy(
                        phase = UpdateDownloadPhase.DOWNLOADING,
                        bytesDownloaded = state.bytesDownloaded,
                        totalBytes = state.totalBytes,
                    )
                }
            }
            is ApkDownloadState.Verified -> {
                mutateDownload(manifest) {
                    it.copy(
                        phase = UpdateDownloadPhase.VERIFIED,
                        apkFile = state.apkFile,
                        errorMessage = null,
                    )
                }
                // Installs automatically only if the dialog still shows this manifest; otherwise
                // the verified file just stays in state.
                if (updateOverlay.value.updateDialogState?.manifest == manifest) {
                    installApk(state.apkFile)
                }
            }
            is ApkDownloadState.Failed -> {
                mutateDownload(manifest) {
                    it.copy(
                        phase = UpdateDownloadPhase.FAILED,
                        apkFile = null,
                        errorMessage = state.message,
                    )
                }
            }
        }
    }
}
