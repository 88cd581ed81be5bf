package com.quatadex.agent.inbox.saf

import java.io.InputStream

/**
 * One file found by a folder walk or picked by the user: [id] is its document URI as a string,
 * [sizeBytes] is -1 when unknown, and [openStream] opens its content (null when it can't be read).
 */
data class LocalSourceItem(
    val id: String,
    val displayName: String,
    val mimeType: String?,
    val sizeBytes: Long,
    val openStream: () -> InputStream?,
)
