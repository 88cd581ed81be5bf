/*
 * Builds the settings screen's state by merging persisted settings with many small in-memory flags
 * into one StateFlow, and turns user actions into coroutine work and one-shot events. Each action
 * changes its own MutableStateFlow, and the combine in uiState rebuilds SettingsUiState whenever
 * any of its sixteen sources emits. Anything the screen must act on exactly once, such as
 * navigation, toasts or intents to launch, goes through the events SharedFlow rather than state.
 * Optional collaborators default to null, and actions that need a missing one do nothing, show a
 * toast or set an error message. Long-running actions use their in-progress flag as a guard
 * against duplicate starts and reset it in finally.
 */
package com.quatadex.agent.ui.settings

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.quatadex.agent.core.activation.ActivationManager
import com.quatadex.agent.core.activation.ActivationMode
import com.quatadex.agent.core.activation.OfflineQuotaStatusProvider
import com.quatadex.agent.core.activation.QuotaSnapshot
import com.quatadex.agent.core.common.Clock
import com.quatadex.agent.core.common.DefaultDispatchersProvider
import com.quatadex.agent.core.common.DispatchersProvider
import com.quatadex.agent.core.common.SystemWallClock
import com.quatadex.agent.core.security.AdminAuthManager
import com.quatadex.agent.core.security.AdminSetupResult
import com.quatadex.agent.core.security.AdminVerifyResult
import com.quatadex.agent.core.settings.AppSettings
import com.quatadex.agent.core.settings.FontSizeTier
import com.quatadex.agent.core.settings.SettingsRepository
import com.quatadex.agent.core.settings.ThemeMode
import com.quatadex.agent.inbox.ilink.ILinkServiceController
import com.quatadex.agent.inbox.ilink.ILinkStateRepository
import com.quatadex.agent.inbox.ilink.ILinkStateSnapshot
import com.quatadex.agent.llm.NoOpRelayCapabilityStateSource
import com.quatadex.agent.llm.RelayCapabilityStateSource
import com.quatadex.agent.llm.RelaySelfCheckReport
import com.quatadex.agent.ui.update.UpdateDialogUiState
import com.quatadex.agent.ui.update.UpdateDownloadPhase
import com.quatadex.agent.update.ApkDownloadResult
import com.quatadex.agent.update.ApkDownloaderAndVerifier
import com.quatadex.agent.update.InstallLaunchResult
import com.quatadex.agent.update.UpdateCheckResult
import com.quatadex.agent.update.UpdateChecker
import com.quatadex.agent.update.UpdateManifest
import java.io.File
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Only the settings repository, admin auth manager and diagnostics helper are required. Several
 * fields are internal, and the activation action receives this view model itself, so state can be
 * changed from elsewhere in the module.
 */
class SettingsViewModel(
    internal val settingsRepository: SettingsRepository,
    private val adminAuthManager: AdminAuthManager,
    private val diagnosticsShareHelper: DiagnosticsShareHelper,
    private val dispatchers: DispatchersProvider = DefaultDispatchersProvider(),
    private val clock: Clock = SystemWallClock,
    internal val appVersionName: String = "1.0.0-preview3",
    private val iLinkStateRepository: ILinkStateRepository? = null,
    private val iLinkServiceController: ILinkServiceController? = null,
    internal val relaySelfCheckSource: RelayCapabilityStateSource = NoOpRelayCapabilityStateSource,
    private val updateChecker: UpdateChecker? = null,
    private val apkDownloader: ApkDownloaderAndVerifier? = null,
    private val updateInstallLauncher: UpdateInstallLauncher? = null,
    private val localBackupRunner: LocalBackupRunner? = null,
    private val activationManager: ActivationManager? = null
) : ViewModel() {
    /**
     * These flags are private sources of uiState. The UI reads them only through SettingsUiState.
     */
    private val isGeneratingDiagnostics = MutableStateFlow(false)
    private val isBackingUp = MutableStateFlow(false)
    private val lastBackupPathHint = MutableStateFlow<String?>(null)
    private val showAdminAuthDialog = MutableStateFlow(false)
    private val isAdminPasswordSet = MutableStateFlow(false)

    internal val authError = MutableStateFlow<String?>(null)
    /**
     * This must stay a Long, because the combine casts index 7 with "as Long" and any other type
     * would throw at runtime.
     */
    internal val lockoutRemainingSeconds = MutableStateFlow(0L)
    private val isVerifyingPassword = MutableStateFlow(false)

    private val isCheckingRelay = MutableStateFlow(false)

    private val showRelayCheckDialog = MutableStateFlow(false)
    /**
     * Kept so cancelRelaySelfCheck can cancel the running check.
     */
    private var relaySelfCheckJob: Job? = null

    /**
     * Groups the update-check flag, the update dialog state and the install-guide flag into one
     * value that is changed atomically with update.
     */
    internal val updateOverlay = MutableStateFlow(UpdateUiOverlay())
    /**
     * Holds the current APK download. startUpdateDownload cancels it before starting a new one, so
     * at most one download runs.
     */
    private var downloadJob: Job? = null

    internal val activationOverlay = MutableStateFlow(ActivationUiOverlay())

    /**
     * Tap-counter state for onVersionRowClicked. A last-tap time of 0 means there has been no
     * previous tap.
     */
    private var versionTapCount = 0
    private var lastVersionTapAtMillis = 0L
    private var lockoutTickerJob: Job? = null

    /**
     * With no collector, emitted events are dropped. With a collector, up to 16 undelivered events
     * are buffered; beyond that, tryEmit returns false and loses the event, while emit suspends.
     */
    internal val _events = MutableSharedFlow<SettingsUiEvent>(extraBufferCapacity = 16)
    val events: SharedFlow<SettingsUiEvent> = _events.asSharedFlow()

    /**
     * Used in place of the repository's flow when none is injected, so combine still gets a value
     * at index 9 and the screen shows an unbound session with no token.
     */
    private val fallbackILinkFlow = flowOf(
        ILinkStateSnapshot(
            hasBotToken = false,
            getUpdatesBuf = "",
            sessionState = "unbound",
            lastPollOkAt = null,
            apiBaseUrl = "https://ilinkai.weixin.qq.com"
        )
    )

    /**
     * With more than five flows, combine passes an Array<Any?>, so each value is cast by position
     * and the order of this list must match the indices below. WhileSubscribed(5_000) keeps the
     * upstream running for five seconds after the last collector leaves. The initial value uses
     * defaults except for the version name and the relay source's current report.
     */
    val uiState: StateFlow<SettingsUiState> = combine(
        settingsRepository.settings,
        isGeneratingDiagnostics,
        isBackingUp,
        lastBackupPathHint,
        showAdminAuthDialog,
        isAdminPasswordSet,
        authError,
        lockoutRemainingSeconds,
        isVerifyingPassword,
        iLinkStateRepository?.observeState() ?: fallbackILinkFlow,
        iLinkServiceController?.isServiceRunning ?: flowOf(false),
        relaySelfCheckSource.latestReport,
        isCheckingRelay,
        showRelayCheckDialog,
        updateOverlay,
        activationOverlay
    ) { values ->
        val settings = values[0] as AppSettings
        val diagnosticsInProgress = values[1] as Boolean
        val backupInProgress = values[2] as Boolean
        val backupPathHint = values[3] as String?
        val authDialogVisible = values[4] as Boolean
        val adminPasswordConfigured = values[5] as Boolean
        val dialogError = values[6] as String?
        val lockoutSeconds = values[7] as Long
        val verifyingPassword = values[8] as Boolean
        val iLinkSnapshot = values[9] as ILinkStateSnapshot
        val isServiceRunning = values[10] as Boolean
        // The cast is nullable because the relay source may not have produced a report yet.
        val relayCheckReport = values[11] as RelaySelfCheckReport?
        val relayChecking = values[12] as Boolean
        val relayCheckVisible = values[13] as Boolean
        val updateUiState = values[14] as UpdateUiOverlay
        val activationUiState = values[15] as ActivationUiOverlay

        // computeQuotaSnapshot runs on every emission from any source, including each lockout
        // countdown tick.
        SettingsUiState(
            fontSizeTier = settings.uiPrefs.fontSizeTier,
            themeMode = settings.uiPrefs.themeMode,
            autoReadAloud = settings.uiPrefs.autoReadAloudEnabled,
            appVersionName = appVersionName,
            isGeneratingDiagnostics = diagnosticsInProgress,
            isWeChatServiceRunning = isServiceRunning,
            weChatSessionState = iLinkSnapshot.sessionState,
            weChatHasBotToken = iLinkSnapshot.hasBotToken,
            weChatLastPollOkAt = iLinkSnapshot.lastPollOkAt,
            showAdminAuthDialog = authDialogVisible,
            isAdminPasswordSet = adminPasswordConfigured,
            authError = dialogError,
            lockoutRemainingSeconds = lockoutSeconds,
            isVerifyingPassword = verifyingPassword,
            isBackingUp = backupInProgress,
            lastBackupPathHint = backupPathHint,
            isCheckingRelay = relayChecking,
            showRelayCheckDialog = relayCheckVisible,
            latestRelayReport = relayCheckReport,
            isCheckingUpdate = updateUiState.isCheckingUpdate,
            updateDialogState = updateUiState.updateDialogState,
            showActivationDialog = activationUiState.isVisible,
            isActivatingCode = activationUiState.isActivating,
            activationError = activationUiState.errorMessage,
            activationQuota = computeQuotaSnapshot(settings),
            showRomInstallGuide = updateUiState.showInstallGuide
        )
    }.stateIn(
        scope = viewModelScope,
        started = SharingStarted.WhileSubscribed(5_000),
        initialValue = SettingsUiState(
            appVersionName = appVersionName,
            latestRelayReport = relaySelfCheckSource.latestReport.value
        )
    )

    /**
     * Settings writes run on the IO dispatcher. The new value reaches the screen through
     * settingsRepository.settings, not by setting state here.
     */
    fun selectFontSizeTier(tier: FontSizeTier) {
        viewModelScope.launch(dispatchers.io) {
            settingsRepository.setFontSizeTier(tier)
        }
    }

    fun selectThemeMode(mode: ThemeMode) {
        viewModelScope.launch(dispatchers.io) {
            settingsRepository.setThemeMode(mode)
        }
    }

    fun setAutoReadAloud(enabled: Boolean) {
        viewModelScope.launch(dispatchers.io) {
            runSetAutoReadAloud(enabled)
        }
    }

    // Enough quick taps on the version row open the hidden admin dialog.
    fun onVersionRowClicked() {
        val now = clock.nowMillis()
        // The window is measured between consecutive taps, not from the first tap. Taps at 0,
        // 1000, …, 6000 ms reach seven and open the dialog. A gap longer than 3000 ms restarts the
        // count at 1.
        versionTapCount = if (lastVersionTapAtMillis == 0L || now - lastVersionTapAtMillis <= TAP_RESET_WINDOW_MS) {
            versionTapCount + 1
        } else {
            1
        }
        lastVersionTapAtMillis = now
        if (versionTapCount >= REQUIRED_VERSION_TAPS) {
            // Both values are reset, so the next tap sequence starts fresh instead of reopening
            // the dialog on the very next tap.
            versionTapCount = 0
            lastVersionTapAtMillis = 0L
            openAdminAuthDialog()
        }
    }

    fun openAdminAuthDialog() {
        // Password and lockout state are read before the dialog is shown, so it opens in the
        // correct setup or verify mode with the countdown already running.
        viewModelScope.launch(dispatchers.io) {
            val passwordSet = adminAuthManager.isPasswordSet()
            val lockoutMillis = adminAuthManager.getLockoutRemainingMillis()
            isAdminPasswordSet.value = passwordSet
            authError.value = null
            showAdminAuthDialog.value = true
            updateLockoutCountdown(lockoutMillis)
        }
    }

    fun dismissAdminAuthDialog() {
        // The ticker is cancelled first so it cannot write a nonzero seconds value after the reset
        // to 0 below.
        lockoutTickerJob?.cancel()
        showAdminAuthDialog.value = false
        authError.value = null
        lockoutRemainingSeconds.value = 0L
    }

    fun submitAdminPassword(password: String, confirmPassword: String = "") {
        // The flag is set on the caller's thread before launching, so a second submit that arrives
        // before the coroutine starts is rejected. The finally block clears it after early returns
        // and exceptions as well.
        if (isVerifyingPassword.value) return
        isVerifyingPassword.value = true
        viewModelScope.launch(dispatchers.io) {
            try {
                // Configuration is re-read on every submit rather than trusting the dialog's mode.
                val passwordSet = adminAuthManager.isPasswordSet()
                isAdminPasswordSet.value = passwordSet
                if (passwordSet) {
                    when (val result = adminAuthManager.verifyPassword(password)) {
                        AdminVerifyResult.Success -> {
                            dismissAdminAuthDialog()
                            _events.emit(SettingsUiEvent.NavigateToAdmin)
                        }
                        // Switches the dialog into setup mode so the next submit takes the setup
                        // branch.
                        AdminVerifyResult.NotConfigured -> {
                            isAdminPasswordSet.value = false
                            authError.value = "尚未设置密码，请重新设置"
                        }
                        is AdminVerifyResult.InvalidPassword -> {
                            authError.value = "密码错误，还可尝试 ${result.remainingAttempts} 次"
                        }
                        is AdminVerifyResult.Locked -> {
                            // Restarts the countdown from the manager's remaining time, replacing
                            // any ticker already running.
                            updateLockoutCountdown(result.remainingMillis)
                            authError.value = "输错次数过多，已锁定，请稍后再试"
                        }
                    }
                } else {
                    // Blank and mismatched input is rejected here before setupPassword is called.
                    // confirmPassword is only used in this branch.
                    if (password.isBlank()) {
                        authError.value = "请先输入要设置的管理员密码"
                        return@launch
                    }
                    if (password != confirmPassword) {
                        authError.value = "两次输入的密码不一致"
                        return@launch
                    }
                    when (adminAuthManager.setupPassword(password)) {
                        AdminSetupResult.Success -> {
                            dismissAdminAuthDialog()
                            _events.emit(SettingsUiEvent.NavigateToAdmin)
                        }
                        AdminSetupResult.BlankPassword -> {
                            authError.value = "密码不能为空"
                        }
                        // Switches the dialog into verify mode, so the next submit checks the
                        // entered password instead.
                        AdminSetupResult.AlreadyConfigured -> {
                            isAdminPasswordSet.value = true
                            authError.value = "管理员密码已存在，请输入原密码"
                        }
                    }
                }
            } finally {
                isVerifyingPassword.value = false
            }
        }
    }

    fun sendDiagnostics() {
        // Uses the same guard pattern as password submission. Any thrown failure becomes a toast
        // showing the exception message or a fallback text.
        if (isGeneratingDiagnostics.value) return
        isGeneratingDiagnostics.value = true
        viewModelScope.launch(dispatchers.io) {
            try {
                val shareIntent = diagnosticsShareHelper.createShareIntent()
                _events.emit(SettingsUiEvent.LaunchShareIntent(shareIntent))
            } catch (throwable: Throwable) {
                _events.emit(
                    SettingsUiEvent.ShowToast(
                        message = "生成诊断包失败：${throwable.message ?: "未知错误"}"
                    )
                )
            } finally {
                isGeneratingDiagnostics.value = false
            }
        }
    }

    fun toggleWeChatService() {
        // Both collaborators are required, so without either one the toggle silently does nothing.
        val controller = iLinkServiceController ?: return
        val repository = iLinkStateRepository ?: return
        viewModelScope.launch(dispatchers.io) {
            // The running state is read when the coroutine runs. Starting also requires the
            // repository's current snapshot, taken with first(), to report isBoundAndActive.
            if (controller.isServiceRunning.value) {
                controller.stopService()
                _events.emit(SettingsUiEvent.ShowToast("已请求停止微信桥接服务"))
            } else {
                val boundSnapshot = repository.observeState().first()
                if (!boundSnapshot.isBoundAndActive) {
                    _events.emit(
                        SettingsUiEvent.ShowToast("请先在微信页完成绑定后再启动前台服务")
                    )
                } else {
                    controller.startForegroundService()
                    _events.emit(SettingsUiEvent.ShowToast("已请求启动微信桥接服务"))
                }
            }
        }
    }

    fun backupToPublicDownloads() {
        val runner = localBackupRunner
        // A missing runner is checked before the in-progress guard, so the toast appears even
        // while a backup is running.
        if (runner == null) {
            showPlaceholderToast("本地目录备份")
            return
        }
        if (isBackingUp.value) return

        isBackingUp.value = true
        viewModelScope.launch(dispatchers.io) {
            try {
                val message = runner.runBackupToDownloads()
                // The hint keeps the runner's returned text and is left unchanged by later
                // failures.
                lastBackupPathHint.value = "已保存至：$message"
                _events.emit(SettingsUiEvent.ShowToast("备份完成：$message"))
            } catch (throwable: Throwable) {
                _events.emit(
                    SettingsUiEvent.ShowToast(
                        message = "本地备份失败：${throwable.message ?: "未知错误"}"
                    )
                )
            } finally {
                isBackingUp.value = false
            }
        }
    }

    fun showPlaceholderToast(featureName: String) {
        // tryEmit does not suspend, so this can be called outside a coroutine. The toast is lost
        // if there is no collector or the buffer is full.
        _events.tryEmit(SettingsUiEvent.ShowToast("${featureName}将在后续阶段开放"))
    }

    fun runRelaySelfCheck() {
        // The dialog is shown even when a check is already running, so a repeated tap just reopens
        // it.
        showRelayCheckDialog.value = true
        if (isCheckingRelay.value) return
        isCheckingRelay.value = true
        val job = viewModelScope.launch(dispatchers.io) {
            try {
                relaySelfCheckSource.runSelfCheck()
            } catch (throwable: Throwable) {
                // Cancellation is rethrown so that a stop requested through cancelRelaySelfCheck
                // is not reported as a connection failure.
                if (throwable is CancellationException) throw throwable
                _events.emit(
                    SettingsUiEvent.ShowToast(
                        message = "检测模型连接失败：${throwable.message ?: "未知错误"}"
                    )
                )
            } finally {
                // A cancelled check was already cleared by cancelRelaySelfCheck, and a newer
                // check may own the flag by now.
                if (isActive) isCheckingRelay.value = false
            }
        }
        relaySelfCheckJob = job
    }

    fun cancelRelaySelfCheck() {
        // The flag and dialog are cleared immediately here, because the cancelled job's finally
        // block skips the reset when isActive is false.
        relaySelfCheckJob?.cancel(CancellationException("用户停止模型连接检测"))
        relaySelfCheckJob = null
        isCheckingRelay.value = false
        showRelayCheckDialog.value = false
    }

    fun dismissRelayCheckDialog() {
        showRelayCheckDialog.value = false
    }

    fun checkForUpdates() {
        val checker = updateChecker
        if (checker == null) {
            showPlaceholderToast("应用内更新")
            return
        }
        // The guard reads the flag on the caller's thread, but the flag is only set once the
        // coroutine below runs.
        if (updateOverlay.value.isCheckingUpdate) return

        viewModelScope.launch(dispatchers.io) {
            updateOverlay.update { it.copy(isCheckingUpdate = true) }
            try {
                when (val result = checker.checkForUpdates()) {
                    is UpdateCheckResult.UpToDate -> {
                        _events.emit(
                            SettingsUiEvent.ShowToast("当前已是最新版本（v$appVersionName）")
                        )
                    }
                    is UpdateCheckResult.UpdateAvailable -> {
                        // Only an available update opens the dialog. Every other result is
                        // reported as a toast, and finally always clears the checking flag.
                        updateOverlay.update {
                            it.copy(
                                updateDialogState = UpdateDialogUiState(
                                    manifest = result.manifest,
                                    isForced = result.isForced,
                                    currentVersionCode = result.currentVersionCode,
                                    isDemoSimulated = result.isDemoSimulated
                                )
                            )
                        }
                    }
                    is UpdateCheckResult.Error -> {
                        _events.emit(SettingsUiEvent.ShowToast(result.message))
                    }
                    is UpdateCheckResult.NotConfigured -> {
                        _events.emit(SettingsUiEvent.ShowToast(result.message))
                    }
                }
            } finally {
                updateOverlay.update { it.copy(isCheckingUpdate = false) }
            }
        }
    }

    fun dismissUpdateDialog() {
        val dialogState = updateOverlay.value.updateDialogState ?: return
        // A forced update, or a download in progress, keeps the dialog on screen. With no dialog
        // open, nothing happens.
        if (dialogState.isForced || dialogState.phase == UpdateDownloadPhase.DOWNLOADING) {
            return
        }
        updateOverlay.update { it.copy(updateDialogState = null) }
    }

    fun startUpdateDownload() {
        val dialogState = updateOverlay.value.updateDialogState ?: return
        if (dialogState.phase == UpdateDownloadPhase.DOWNLOADING) return

        // A demo result, or a manifest pointing at the fixed demo APK address, skips downloading.
        // It resets the phase to IDLE and opens the install guide instead.
        if (dialogState.isDemoSimulated || dialogState.manifest.apkUrl == "demo://local/quatadex-demo.apk") {
            _events.tryEmit(SettingsUiEvent.ShowToast("演示模拟版本校验完成，真实升级请在管理员页配置版本清单 URL"))
            updateOverlay.update {
                it.copy(
                    updateDialogState = dialogState.copy(
                        phase = UpdateDownloadPhase.IDLE
                    ),
                    showInstallGuide = true
                )
            }
            return
        }

        // Without a downloader the dialog stays unchanged. The manifest is captured now, so the
        // job reports against this manifest even if the dialog changes later.
        val downloader = apkDownloader ?: return
        val manifest = dialogState.manifest

        downloadJob?.cancel()
        downloadJob = viewModelScope.launch(dispatchers.io) {
            startUpdateDownloadJob(downloader, manifest)
        }
    }

    internal fun updateDownloadState(
        manifest: UpdateManifest,
        transform: (UpdateDialogUiState) -> UpdateDialogUiState
    ) {
        updateOverlay.update { overlay ->
            val currentState = overlay.updateDialogState
            // Progress is applied only while the dialog still shows the same manifest by equality.
            // Late updates from an older download, or after dismissal when the state is null,
            // leave the overlay unchanged. MutableStateFlow.update may run the lambda more than
            // once under contention, so transform must not have side effects.
            if (currentState == null || currentState.manifest != manifest) {
                overlay
            } else {
                overlay.copy(updateDialogState = transform(currentState))
            }
        }
    }

    fun installApk(apkFile: File) {
        val launcher = updateInstallLauncher ?: return
        val dialogState = updateOverlay.value.updateDialogState ?: return
        // Installation proceeds only for the file recorded as verified. File equality compares
        // paths, so a different path with the same content is refused.
        if (dialogState.phase != UpdateDownloadPhase.VERIFIED ||
            dialogState.verifiedApkFile != apkFile
        ) return

        viewModelScope.launch(dispatchers.io) {
            try {
                runInstallApk(launcher, apkFile, dialogState)
            } catch (throwable: Throwable) {
                _events.emit(
                    SettingsUiEvent.ShowToast("拉起系统安装器失败：${throwable.message ?: "未知错误"}")
                )
            }
        }
    }

    /**
     * This function does not suspend, so it uses tryEmit. For a missing permission, the install
     * guide flag, the toast and the settings intent are issued in that order.
     */
    internal fun handleInstallResult(result: InstallLaunchResult) {
        when (result) {
            is InstallLaunchResult.ReadyToInstall -> {
                _events.tryEmit(SettingsUiEvent.LaunchSystemIntent(result.intent))
            }
            is InstallLaunchResult.NeedsUnknownSourcesPermission -> {
                updateOverlay.update { it.copy(showInstallGuide = true) }
                _events.tryEmit(
                    SettingsUiEvent.ShowToast("请先开启“安装未知应用”权限，再继续安装")
                )
                _events.tryEmit(SettingsUiEvent.LaunchSystemIntent(result.settingsIntent))
            }
            is InstallLaunchResult.Error -> {
                _events.tryEmit(SettingsUiEvent.ShowToast(result.message))
            }
        }
    }

    fun openActivationDialog() {
        // Opening the dialog also clears any error left from an earlier attempt.
        activationOverlay.update {
            it.copy(
                isVisible = true,
                errorMessage = null
            )
        }
    }

    fun dismissActivationDialog() {
        val ui = activationOverlay.value
        // The dialog cannot be closed while an activation is in flight.
        if (ui.isActivating) return
        activationOverlay.update { it.copy(isVisible = false, errorMessage = null) }
    }

    fun clearActivationError() {
        activationOverlay.update { it.copy(errorMessage = null) }
    }

    fun submitActivationCode(rawCode: String, pin: String? = null) {
        val manager = activationManager
        // A missing activation service is reported inside the dialog, not as a toast.
        if (manager == null) {
            activationOverlay.update {
                it.copy(errorMessage = "当前构建暂未挂载激活服务")
            }
            return
        }
        if (activationOverlay.value.isActivating) return

        // This function sets isActivating but never clears it. The flag stays set until
        // activationOverlay is changed elsewhere, for example through the view model passed to the
        // action.
        activationOverlay.update { it.copy(isActivating = true, errorMessage = null) }
        viewModelScope.launch(dispatchers.io) {
            SubmitActivationCodeAction(manager, rawCode, pin, this@SettingsViewModel).run()
        }
    }

    internal fun computeQuotaSnapshot(settings: AppSettings): QuotaSnapshot {
        val md = settings.activationMetadata
        val hasApiKeyConfigured = OfflineQuotaStatusProvider.hasAnyConfiguredRelayKey(
            settingsRepository = settingsRepository,
            relayChannelIds = settings.relayRouting.channels.map { it.id }
        )
        // A stored mode counts only when at least one relay key is configured. For example,
        // OFFLINE_CODE without a key resolves to UNCONFIGURED, while any key with a stored mode
        // other than OFFLINE_CODE or ONLINE_ACCOUNT resolves to CUSTOM_API.
        val resolvedMode = when {
            md.mode == ActivationMode.OFFLINE_CODE && hasApiKeyConfigured -> ActivationMode.OFFLINE_CODE
            md.mode == ActivationMode.ONLINE_ACCOUNT && hasApiKeyConfigured -> ActivationMode.ONLINE_ACCOUNT
            hasApiKeyConfigured -> ActivationMode.CUSTOM_API
            else -> ActivationMode.UNCONFIGURED
        }
        return when (resolvedMode) {
            ActivationMode.UNCONFIGURED -> QuotaSnapshot(
                mode = ActivationMode.UNCONFIGURED,
                planLabel = "未激活",
                quotaHint = "输入测试激活码即可直接开始使用"
            )
            // Blank stored labels fall back to fixed texts. For the code and account modes below,
            // quotaHint is passed through even when blank.
            ActivationMode.CUSTOM_API -> QuotaSnapshot(
                mode = ActivationMode.CUSTOM_API,
                planLabel = md.planLabel.ifBlank { "自定义 API" },
                quotaHint = md.quotaHint.ifBlank { "已通过隐藏管理员页配置中转站" },
                activatedAtMillis = md.activatedAtMillis
            )
            ActivationMode.OFFLINE_CODE, ActivationMode.ONLINE_ACCOUNT -> QuotaSnapshot(
                mode = resolvedMode,
                planLabel = md.planLabel.ifBlank { "家人内测版" },
                quotaHint = md.quotaHint,
                activatedAtMillis = md.activatedAtMillis,
                expiresAtMillis = md.expiresAtMillis,
                rechargeUrl = md.dashboardUrl,
                supportsOnlineRefresh = md.mode == ActivationMode.ONLINE_ACCOUNT &&
                    !md.accountEndpoint.isNullOrBlank()
            )
        }
    }

    fun openRomInstallGuide() {
        updateOverlay.update { it.copy(showInstallGuide = true) }
    }

    fun dismissRomInstallGuide() {
        updateOverlay.update { it.copy(showInstallGuide = false) }
    }

    fun openUnknownSourcesPermissionSettings() {
        // Does nothing when no install launcher was injected.
        val launcher = updateInstallLauncher ?: return
        _events.tryEmit(SettingsUiEvent.LaunchSystemIntent(launcher.openUnknownSourcesSettings()))
    }

    private fun updateLockoutCountdown(remainingMillis: Long) {
        // Any earlier ticker is cancelled so two countdowns never write alternately. A remaining
        // time of zero or less just clears the display.
        lockoutTickerJob?.cancel()
        if (remainingMillis <= 0L) {
            lockoutRemainingSeconds.value = 0L
            return
        }
        // Round up to whole seconds so a partial second still shows as 1.
        val totalSeconds = ((remainingMillis + 999L) / 1_000L).coerceAtLeast(1L)
        lockoutRemainingSeconds.value = totalSeconds
        // The ticker counts down from the rounded total on the default dispatcher without
        // re-reading the manager, and stops after writing 0.
        lockoutTickerJob = viewModelScope.launch(dispatchers.default) {
            var secondsLeft = totalSeconds
            while (secondsLeft > 0L) {
                delay(1_000L)
                secondsLeft -= 1L
                lockoutRemainingSeconds.value = secondsLeft
            }
        }
    }

    companion object {
        /**
         * Both values are used only by onVersionRowClicked.
         */
        const val TAP_RESET_WINDOW_MS = 3_000L
        const val REQUIRED_VERSION_TAPS = 7
    }
}
