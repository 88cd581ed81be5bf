/*
 * Serializable QR-code response holding the code string and its image content, both required
 * fields.
 */
package com.quatadex.agent.inbox.ilink

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class ILinkQrCodeResponse(
    val qrcode: String,
    @SerialName("qrcode_img_content") val qrcodeImgContent: String,
)
