/*
 * Declares suspend calls that fetch a bot QR code, poll its status, long-poll for updates and send
 * a text message, on top of everything ILinkFacade declares. Every call takes a base URL that
 * defaults to the same host, so callers only pass one for another endpoint.
 */
package com.quatadex.agent.inbox.ilink

import java.util.UUID

interface ILinkApi : ILinkFacade {
    suspend fun fetchBotQrCode(
        botType: String = "3",
        localTokens: List<String> = emptyList(),
        baseUrl: String = "https://ilinkai.weixin.qq.com",
    ): ILinkQrCodeResponse

    suspend fun pollQrCodeStatus(
        qrcode: String,
        verifyCode: String? = null,
        baseUrl: String = "https://ilinkai.weixin.qq.com",
    ): ILinkQrStatusResponse

    /**
     * The timeout defaults to the ILinkProtocol long-poll constant.
     */
    suspend fun getUpdates(
        botToken: String,
        getUpdatesBuf: String,
        timeoutMs: Long = ILinkProtocol.DEFAULT_LONG_POLL_TIMEOUT_MS,
        baseUrl: String = "https://ilinkai.weixin.qq.com",
    ): ILinkGetUpdatesResponse

    /**
     * The default clientId is a fresh random UUID with a "quatadex-" prefix, so two calls that
     * rely on it send different ids.
     */
    suspend fun sendTextMessage(
        botToken: String,
        toUserId: String,
        text: String,
        contextToken: String?,
        clientId: String = "quatadex-${UUID.randomUUID()}",
        runId: String? = null,
        baseUrl: String = "https://ilinkai.weixin.qq.com",
    ): ILinkSendMessageResponse
}
