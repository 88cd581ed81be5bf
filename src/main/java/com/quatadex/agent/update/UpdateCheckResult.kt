/*
 * Sealed outcome of an update check, so callers can match exhaustively on its four cases.
 */
package com.quatadex.agent.update

sealed interface UpdateCheckResult {
    data object UpToDate : UpdateCheckResult

    data class UpdateAvailable(
        val manifest: UpdateManifest,
        val isForced: Boolean,
        val currentVersionCode: Int,
        val isDemoSimulated: Boolean = false,
    ) : UpdateCheckResult

    data class Error(val message: String) : UpdateCheckResult

    data class NotConfigured(val message: String) : UpdateCheckResult
}
