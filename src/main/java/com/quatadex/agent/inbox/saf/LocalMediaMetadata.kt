package com.quatadex.agent.inbox.saf

import kotlinx.serialization.Serializable

/**
 * What an imported file's inbox row keeps of its origin (the row's mediaMetaJson).
 */
@Serializable
data class LocalMediaMetadata(
    val originalDisplayName: String,
    val mimeType: String?,
    val sizeBytes: Long,
    val safUri: String,
)
