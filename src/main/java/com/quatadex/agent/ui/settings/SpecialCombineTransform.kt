/*
 * Builds one settings UI state from a snapshot of every combined source value: stored app
 * settings, login and token data, iLink bot status, the relay self-check report, and the update
 * and activation overlays. It then emits the assembled SettingsUiState to the collector. Quota is
 * derived from the app settings alone.
 */
package com.quatadex.agent.ui.settings

import com.quatadex.agent.core.settings.AppSettings
import com.quatadex.agent.inbox.ilink.ILinkStateSnapshot
import com.quatadex.agent.llm.RelaySelfCheckReport
import kotlinx.coroutines.flow.FlowCollector

// Maps the latest values of the combined source flows, by index, to one SettingsUiState
internal suspend fun SettingsViewModel.combineSettingsState(
    collector: FlowCollector<SettingsUiState>,
    values: Array<Any?>,
) {
    // The order of the source flow array fixes each position, and every index here must match it
    // or the cast fails at runtime; indices 0 through 15 mean there are at least sixteen sources.
    val settings = values[0] as AppSettings
    val ilink = values[9] as ILinkStateSnapshot
    val botSettingsLoading = values[10] as Boolean
    // The update and activation overlays arrive as whole objects, so one emission from either
    // refreshes all of its dialog fields together.
    val updateState = values[14] as UpdateUiOverlay
    val activationState = values[15] as ActivationUiOverlay
    // This is recomputed on every emission even though it reads only settings, so it is rebuilt
    // whenever any source changes.
    val quota = computeQuotaSnapshot(settings)
    collector.emit(
        SettingsUiState(
            fontSizeTier = settings.fontSizeTier,
            themeMode = settings.themeMode,
            autoReadAloud = settings.autoReadAloud,
            preferredTierLabel = settings.relayRouting.activeTier.displayName,
            appVersionName = appVersionName,
            hasCustomModel = values[1] as Boolean,
            hasAnthropicKey = values[2] as Boolean,
            localAgentAuthToken = values[3] as String?,
            lastAutoBackupAtMillis = settings.lastAutoBackupAtMillis,
            lastAutoBackupScope = settings.lastAutoBackupScope,
            isAutoImportEnabled = values[4] as Boolean,
            stableBackupExists = values[5] as Boolean,
            accessToken = values[6] as String?,
            tokenExpiresAt = values[7] as Long,
            hasLoggedIn = values[8] as Boolean,
            ilinkSessionState = ilink.sessionState,
            ilinkHasToken = ilink.hasBotToken,
            isSettingBotToken = botSettingsLoading,
            ilinkLastPollOkAt = ilink.lastPollOkAt,
            relayLatestReport = values[11] as RelaySelfCheckReport?,
            isVerifyingChannels = values[12] as Boolean,
            debugAutoMerge = values[13] as Boolean,
            isCheckingUpdate = updateState.isCheckingUpdate,
            updateDialogState = updateState.updateDialogState,
            showRomInstallGuide = updateState.showInstallGuide,
            quota = quota,
            showActivationDialog = activationState.showDialog,
            isActivating = activationState.isActivating,
            activationErrorMessage = activationState.errorMessage,
        ),
    )
}
