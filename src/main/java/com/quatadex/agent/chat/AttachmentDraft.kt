/*
 * Describes an attachment before it is stored: file path, MIME type, hash and optional caption.
 */
package com.quatadex.agent.chat

data class AttachmentDraft(
    val path: String,
    val mime: String = "image/jpeg",
    val sha256: String = "",
    val visionCaption: String? = null,
)
