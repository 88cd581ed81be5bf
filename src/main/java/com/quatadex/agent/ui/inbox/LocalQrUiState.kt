package com.quatadex.agent.ui.inbox

/**
 * 本地模式微信二维码登录状态。
 */
data class LocalQrUiState(
    val qrCodeToken: String? = null,
    val qrContent: String? = null,
    val activePollBaseUrl: String = "https://ilinkai.weixin.qq.com",
    val qrPollStatusText: String? = null,
    val needsVerifyCode: Boolean = false,
    val verifyCodeInput: String = "",
    val isLoadingQr: Boolean = false,
    val isSavingQr: Boolean = false,
    val statusMessage: String? = null,
    val errorMessage: String? = null
)
