package com.quatadex.agent.inbox.ilink

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** 文件消息详情 */
@Serializable
data class ILinkFileItem(
    val media: ILinkCdnMedia? = null,
    @SerialName("file_name") val fileName: String? = null,
    val len: String? = null,
    val md5: String? = null,
)
