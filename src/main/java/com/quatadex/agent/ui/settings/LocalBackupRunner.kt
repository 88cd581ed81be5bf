/*
 * Suspending contract that runs a backup to Downloads and returns a String.
 */
package com.quatadex.agent.ui.settings

interface LocalBackupRunner {
    suspend fun runBackupToDownloads(): String
}
