/*
 * Holds one message item as kotlinx.serialization data, mapping snake_case JSON keys to Kotlin
 * properties; every field is nullable with a null default, so a missing key decodes to null.
 */
package com.quatadex.agent.inbox.ilink

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * msgId is read through LosslessIdSerializer into a String, and no check ties type to which of the
 * content items is present.
 */
@Serializable
data class ILinkMessageItem(
    val type: Int? = null,
    @SerialName("create_time_ms")
    val createTimeMs: Long? = null,
    @SerialName("update_time_ms")
    val updateTimeMs: Long? = null,
    @SerialName("is_completed")
    val isCompleted: Boolean? = null,
    @SerialName("msg_id")
    @Serializable(with = LosslessIdSerializer::class)
    val msgId: String? = null,
    @SerialName("ref_msg")
    val refMsg: ILinkRefMessage? = null,
    @SerialName("text_item")
    val textItem: ILinkTextItem? = null,
    @SerialName("image_item")
    val imageItem: ILinkImageItem? = null,
    @SerialName("voice_item")
    val voiceItem: ILinkVoiceItem? = null,
    @SerialName("file_item")
    val fileItem: ILinkFileItem? = null,
    @SerialName("video_item")
    val videoItem: ILinkVideoItem? = null,
)
