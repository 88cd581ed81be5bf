/*
 * Holds a restore's outcome; by default no files are unavailable and no restart is pending.
 */
package com.quatadex.agent.core.storage

import java.io.File

data class BackupRestoreResult(
    val manifest: BackupManifest,
    val restoredDbFile: File,
    val restoredWorkspaceDir: File,
    val quickCheckResult: String,
    val unavailableFiles: List<String> = emptyList(),
    val pendingRestart: Boolean = false,
)
