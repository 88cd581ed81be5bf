/*
 * Voice payload for JSON decoding: every field is nullable with a null default, so a message
 * missing any key still decodes, and snake_case keys map through SerialName.
 */
package com.quatadex.agent.inbox.ilink

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class ILinkVoiceItem(
    val media: ILinkCdnMedia? = null,
    @SerialName("encode_type") val encodeType: Int? = null,
    @SerialName("bits_per_sample") val bitsPerSample: Int? = null,
    @SerialName("sample_rate") val sampleRate: Int? = null,
    val playtime: Int? = null,
    val text: String? = null,
)
