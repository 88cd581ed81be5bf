/*
 * Describes an image payload for kotlinx.serialization JSON, holding full and thumbnail media
 * references plus optional size and dimension fields.
 */
package com.quatadex.agent.inbox.ilink

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every field defaults to null, so absent JSON keys decode as null; SerialName maps the snake_case
 * keys.
 */
@Serializable
data class ILinkImageItem(
    val media: ILinkCdnMedia? = null,
    @SerialName("thumb_media")
    val thumbMedia: ILinkCdnMedia? = null,
    val aeskey: String? = null,
    val url: String? = null,
    @SerialName("mid_size")
    val midSize: Long? = null,
    @SerialName("thumb_size")
    val thumbSize: Long? = null,
    @SerialName("thumb_height")
    val thumbHeight: Int? = null,
    @SerialName("thumb_width")
    val thumbWidth: Int? = null,
    @SerialName("hd_size")
    val hdSize: Long? = null,
)
