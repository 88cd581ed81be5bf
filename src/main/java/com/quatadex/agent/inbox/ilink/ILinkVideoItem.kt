package com.quatadex.agent.inbox.ilink

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** 视频消息详情 */
@Serializable
data class ILinkVideoItem(
    val media: ILinkCdnMedia? = null,
    @SerialName("video_size") val videoSize: Long? = null,
    @SerialName("play_length") val playLength: Int? = null,
    @SerialName("video_md5") val videoMd5: String? = null,
    @SerialName("thumb_media") val thumbMedia: ILinkCdnMedia? = null,
    @SerialName("thumb_size") val thumbSize: Long? = null,
    @SerialName("thumb_height") val thumbHeight: Int? = null,
    @SerialName("thumb_width") val thumbWidth: Int? = null,
)
