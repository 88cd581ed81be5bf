package com.quatadex.agent.inbox.saf

/**
 * An import item that was rejected, with its file name and the reason.
 */
data class RejectedImportItem(
    val fileName: String,
    val reason: String,
)
