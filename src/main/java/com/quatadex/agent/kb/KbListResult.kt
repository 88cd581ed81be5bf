/*
 * Outcome of a directory listing: the listed path with its entries, or an error message.
 */
package com.quatadex.agent.kb

sealed interface KbListResult {
    data class Success(val relativePath: String, val entries: List<KbDirEntry>) : KbListResult
    data class Error(val message: String) : KbListResult
}
