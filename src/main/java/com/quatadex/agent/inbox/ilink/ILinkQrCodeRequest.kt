/*
 * Serializable QR-code request body whose defaults send an empty token list and default base info.
 */
package com.quatadex.agent.inbox.ilink

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class ILinkQrCodeRequest(
    @SerialName("local_token_list") val localTokenList: List<String> = emptyList(),
    @SerialName("base_info") val baseInfo: ILinkBaseInfo = ILinkBaseInfo(),
)
