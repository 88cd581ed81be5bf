package com.quatadex.agent.inbox.ilink

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * CDN reference of an encrypted media blob; any field may be absent.
 */
@Serializable
data class ILinkCdnMedia(
    @SerialName("encrypt_query_param") val encryptQueryParam: String? = null,
    @SerialName("full_url") val fullUrl: String? = null,
    @SerialName("aes_key") val aesKey: String? = null,
)
