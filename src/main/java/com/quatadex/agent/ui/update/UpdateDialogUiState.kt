package com.quatadex.agent.ui.update

import com.quatadex.agent.update.UpdateManifest
import java.io.File

enum class UpdateDownloadPhase { IDLE, DOWNLOADING, VERIFIED, FAILED }

/** What the update dialog shows: the offered release and where its download stands. */
data class UpdateDialogUiState(
    val manifest: UpdateManifest,
    val isForced: Boolean,
    val currentVersionCode: Int,
    val isDemoSimulated: Boolean = false,
    val phase: UpdateDownloadPhase = UpdateDownloadPhase.IDLE,
    val downloadedBytes: Long = 0L,
    /** -1 while the total is unknown. */
    val totalBytes: Long = -1L,
    val verifiedApkFile: File? = null,
    val errorMessage: String? = null,
)
