package com.quatadex.agent.ui.settings

import com.quatadex.agent.core.activation.QuotaSnapshot
import com.quatadex.agent.core.settings.FontSizeTier
import com.quatadex.agent.core.settings.ModelTier
import com.quatadex.agent.core.settings.ThemeMode
import com.quatadex.agent.llm.RelayCapability
import com.quatadex.agent.llm.RelaySelfCheckReport
import com.quatadex.agent.ui.update.UpdateDialogUiState

/**
 * Defaults describe the screen before anything loads: no dialogs shown, no relay report, zero
 * lockout and a zero backup time. Derived flags read the relay report and the WeChat session
 * string. WeChat counts as bound only when a bot token exists and the session is exactly "ok";
 * "ok" without a token is not bound. Without a relay report, TTS is not treated as unsupported,
 * because a null check never equals true, and the summary hint is null.
 */
data class SettingsUiState(
    val fontSizeTier: FontSizeTier = FontSizeTier.STANDARD,
    val themeMode: ThemeMode = ThemeMode.SYSTEM,
    val autoReadAloud: Boolean = false,
    val activeModelTierName: String = ModelTier.STANDARD.displayName,
    val appVersionName: String = "1.0.0-preview3",
    val isGeneratingDiagnostics: Boolean = false,
    val isBackingUp: Boolean = false,
    val lastBackupPathHint: String? = null,
    val lastAutoBackupAtMillis: Long = 0L,
    val lastAutoBackupScope: String = "",
    // admin auth gate
    val showAdminAuthDialog: Boolean = false,   // controls admin password dialog
    val isAdminPasswordSet: Boolean = false,    // true if password already configured
    val authError: String? = null,
    val lockoutRemainingSeconds: Long = 0L,
    val isVerifyingPassword: Boolean = false,
    // WeChat bridge status (read-only in UI)
    val weChatSessionState: String = "unbound",   // e.g. unbound | ok | expired
    val weChatHasBotToken: Boolean = false,
    val isWeChatServiceRunning: Boolean = false,
    val weChatLastPollOkAt: Long? = null,
    // relay self-check
    val latestRelayReport: RelaySelfCheckReport? = null,
    val isCheckingRelay: Boolean = false,
    val showRelayCheckDialog: Boolean = false,
    // check for updates
    val isCheckingUpdate: Boolean = false,
    val updateDialogState: UpdateDialogUiState? = null,
    // ROM install guide dialog
    val showRomInstallGuide: Boolean = false,
    // 激活额度
    val activationQuota: QuotaSnapshot = QuotaSnapshot(),
    val showActivationDialog: Boolean = false,
    val isActivatingCode: Boolean = false,
    val activationError: String? = null,
) {
    /** WeChat is currently bound and healthy. */
    val isWeChatBoundAndOk: Boolean
        get() = weChatHasBotToken && weChatSessionState == "ok"

    /** WeChat session has expired. */
    val isWeChatExpired: Boolean
        get() = weChatSessionState == "expired"

    /**
     * True when the latest relay self-check reports TTS as unsupported.
     */
    val isTtsUnsupported: Boolean
        get() = latestRelayReport?.isUnsupported(RelayCapability.TTS) == true

    /** Short hint line for relay status display in settings, or null without a report. */
    val relaySummaryHint: String?
        get() = latestRelayReport?.toFamilySummary()
}
