/*
 * Holds an immutable snapshot of the binding screen: session and token status, service polling, QR
 * login progress, verification input, loading flags and messages. Because every field has a
 * default, a fresh instance describes an unbound, idle screen.
 */
package com.quatadex.agent.ui.inbox

data class WeChatBindUiState(
    val sessionState: String = "unbound",
    val hasBotToken: Boolean = false,
    val isServiceRunning: Boolean = false,
    val sourceStatusText: String = "未启动",
    val lastPollOkAt: Long? = null,
    val qrCodeToken: String? = null,
    val qrContent: String? = null,
    val qrPollStatusText: String? = null,
    val needsVerifyCode: Boolean = false,
    val verifyCodeInput: String = "",
    val isLoadingQr: Boolean = false,
    val isSavingQr: Boolean = false,
    val showDebugDemoActions: Boolean = false,
    val statusMessage: String? = null,
    val errorMessage: String? = null,
    val recentTraceCount: Int = 0,
    val platformSessionChecking: Boolean = false,
    val platformSessionReady: Boolean = false,
    val hasGeneratedQr: Boolean = false,
    val connectedGuideVisible: Boolean = false,
    val loginEntryIssue: WeChatLoginEntryIssue? = null,
    val connectionState: WeChatRenderedConnectionState = WeChatRenderedConnectionState.Disconnected,
) {
    /**
     * True only with a bot token and a session state of exactly "ok"; "expired" or "unbound" give
     * false.
     */
    val isBoundAndOk: Boolean
        get() = hasBotToken && sessionState == "ok"

    /**
     * Ignores the token, so it is never true together with isBoundAndOk.
     */
    val isExpired: Boolean
        get() = sessionState == "expired"
}
