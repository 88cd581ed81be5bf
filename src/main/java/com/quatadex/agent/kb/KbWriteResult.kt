package com.quatadex.agent.kb

/**
 * Outcome of a knowledge-base write.
 */
sealed interface KbWriteResult {
    /**
     * The write went through; unlike Denied and NeedsConfirmation, this outcome carries no reason
     * string.
     */
    data class Success(
        val relativePath: String,
        val title: String,
        val sha256: String,
    ) : KbWriteResult

    /** The write was refused; [reason] says why. */
    data class Denied(val reason: String) : KbWriteResult

    /** The write at [relativePath] needs confirmation before it can go ahead. */
    data class NeedsConfirmation(val relativePath: String, val reason: String) : KbWriteResult
}
