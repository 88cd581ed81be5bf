package com.quatadex.agent.inbox.ilink

/**
 * get_qrcode_status with the status parsed; [rawStatus] keeps the wire text.
 */
data class ILinkQrStatusResponse(
    val status: ILinkQrStatus,
    val rawStatus: String?,
    val botToken: String? = null,
    val ilinkBotId: String? = null,
    val baseUrl: String? = null,
    val ilinkUserId: String? = null,
    val redirectHost: String? = null,
)
