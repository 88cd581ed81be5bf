/*
 * Outcome of reading a file: the content with the line range it covers, total line count and
 * truncation flag, or an error message.
 */
package com.quatadex.agent.kb

sealed interface KbReadResult {
    data class Success(
        val relativePath: String,
        val content: String,
        val totalLines: Int,
        val returnedStartLine: Int,
        val returnedEndLine: Int,
        val truncated: Boolean,
    ) : KbReadResult
    data class Error(val message: String) : KbReadResult
}
