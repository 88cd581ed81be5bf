/*
 * Runs one APK download-and-verify pass for a manifest and mirrors each downloader state into the
 * update download state for that manifest. When the file is verified, it hands it to installApk if
 * the update dialog still shows the same manifest. The function suspends until the download flow
 * completes.
 */
package com.quatadex.agent.ui.settings

import com.quatadex.agent.ui.update.UpdateDownloadPhase
import com.quatadex.agent.update.ApkDownloadState
import com.quatadex.agent.update.ApkDownloaderAndVerifier
import com.quatadex.agent.update.UpdateManifest

internal suspend fun SettingsViewModel.startUpdateDownloadJob(
    downloader: ApkDownloaderAndVerifier,
    manifest: UpdateManifest,
) {
    // Reset before collecting: zero bytes, -1 as the unknown total, and no leftover file or error
    // from an earlier attempt.
    updateDownloadState(manifest) {
        it.copy(
            phase = UpdateDownloadPhase.DOWNLOADING,
            downloadedBytes = 0L,
            totalBytes = -1L,
            verifiedApkFile = null,
            errorMessage = null,
        )
    }

    downloader.downloadAndVerify(manifest).collect { state ->
        when (state) {
            is ApkDownloadState.Downloading -> {
                // Progress touches only the phase and byte counts, so the other fields keep their
                // values.
                updateDownloadState(manifest) {
                    it.copy(
                        phase = UpdateDownloadPhase.DOWNLOADING,
                        downloadedBytes = state.bytesDownloaded,
                        totalBytes = state.totalBytes,
                    )
                }
            }
            is ApkDownloadState.Verified -> {
                updateDownloadState(manifest) {
                    it.copy(
                        phase = UpdateDownloadPhase.VERIFIED,
                        verifiedApkFile = state.apkFile,
                        errorMessage = null,
                    )
                }
                // Install starts only while the dialog still shows this manifest; if the dialog
                // was dismissed or replaced, the verified file is kept but not installed.
                if (updateOverlay.value.updateDialogState?.manifest == manifest) {
                    installApk(state.apkFile)
                }
            }
            is ApkDownloadState.Failed -> {
                // Failure clears the verified file, so a state never holds both a file and an
                // error.
                updateDownloadState(manifest) {
                    it.copy(
                        phase = UpdateDownloadPhase.FAILED,
                        verifiedApkFile = null,
                        errorMessage = state.message,
                    )
                }
            }
        }
    }
}
