/*
 * Holds the user's message text plus attachment paths and drafts, which are empty by default.
 */
package com.quatadex.agent.chat

data class UserInput(
    val text: String,
    val attachmentPaths: List<String> = emptyList(),
    val attachments: List<AttachmentDraft> = emptyList()
)
