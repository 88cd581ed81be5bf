/*
 * Drives the WeChat binding screen. It fetches a login QR code, polls its status, accepts a
 * security verification code, saves the QR image, binds or unbinds the session, and starts or
 * stops the inbox service. The screen reads a single StateFlow combined from repository state,
 * service status, settings, raw log entries and localQrState. localQrState is the only source this
 * class writes, and nearly every write uses copy so untouched fields survive. One-off toasts go
 * through events. A single qrPollJob owns QR polling and is cancelled before a new loop starts,
 * and on unbind, on each demo action and when the view model is cleared.
 */
package com.quatadex.agent.ui.inbox

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.quatadex.agent.core.common.Clock
import com.quatadex.agent.core.common.DefaultDispatchersProvider
import com.quatadex.agent.core.common.DispatchersProvider
import com.quatadex.agent.core.common.SystemWallClock
import com.quatadex.agent.core.settings.AppSettings
import com.quatadex.agent.core.settings.SettingsRepository
import com.quatadex.agent.data.db.entity.InboxItemEntity
import com.quatadex.agent.inbox.SourceStatus
import com.quatadex.agent.inbox.ilink.ILinkApi
import com.quatadex.agent.inbox.ilink.ILinkGetUpdatesResponse
import com.quatadex.agent.inbox.ilink.ILinkNotificationHelper
import com.quatadex.agent.inbox.ilink.ILinkProtocolTrace
import com.quatadex.agent.inbox.ilink.ILinkRawLogBuffer
import com.quatadex.agent.inbox.ilink.ILinkServiceController
import com.quatadex.agent.inbox.ilink.ILinkStateRepository
import com.quatadex.agent.inbox.ilink.ILinkStateSnapshot
import com.quatadex.agent.inbox.ilink.VariantInboxSupport

import java.util.concurrent.CancellationException

import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.stateIn

/**
 * Dependencies are injected so tests can swap dispatchers, the clock and the poll interval.
 * notificationHelper is optional, and every use of it is null-safe.
 */
class WeChatBindViewModel(
  internal val iLinkApi: ILinkApi,
  private val stateRepository: ILinkStateRepository,
  internal val serviceController: ILinkServiceController,
  private val settingsRepository: SettingsRepository,
  private val rawLogBuffer: ILinkRawLogBuffer,
  private val qrGallerySaveAction: QrGallerySaveAction,
  internal val notificationHelper: ILinkNotificationHelper? = null,
  private val dispatchers: DispatchersProvider = DefaultDispatchersProvider(),
  private val clock: Clock = SystemWallClock,
  /**
   * Debug-only flag: the demo entries (`demoConfirmBind` / `demoSimulateSessionExpired`)
   * only run when this is `true`.
   */
  internal val isDebugDemoSupported: Boolean = false,
  internal val qrPollIntervalMs: Long = 1500L,
) : ViewModel() {
  /**
   * Fields like isLoadingQr, isSavingQr and needsVerifyCode live here rather than in a repository,
   * so they reset whenever a new view model is created.
   */
  internal val localQrState = MutableStateFlow(LocalQrUiState())
  /**
   * The extra buffer lets tryEmit succeed from non-suspending callers while a collector is busy.
   * As with any SharedFlow without replay, a toast emitted while nobody collects is dropped.
   */
  private val _events = MutableSharedFlow<WeChatBindUiEvent>(extraBufferCapacity = 16)
  val events: SharedFlow<WeChatBindUiEvent> = _events.asSharedFlow()

  /**
   * The job is read from UI-thread calls and replaced inside the synchronized startQrPollLoop on
   * IO threads, so writes must be visible across threads.
   */
  @Volatile
  private var qrPollJob: Job? = null

  /**
   * WhileSubscribed(5_000) keeps the upstream flows alive for five seconds after the last
   * collector leaves, so a quick configuration change does not restart them. Until the first
   * combination, collectors see a default WeChatBindUiState.
   */
  val uiState: StateFlow<WeChatBindUiState> = CombinedUiStateFlow(
    arrayOf(
      stateRepository.observeState(),
      serviceController.status,
      serviceController.isServiceRunning,
      settingsRepository.settings,
      rawLogBuffer.entriesFlow,
      localQrState,
    ),
    this,
  ).stateIn(
    scope = viewModelScope,
    started = SharingStarted.WhileSubscribed(5_000),
    initialValue = WeChatBindUiState(),
  )

  /**
   * Cancels any running poll first so the previous QR's loop cannot overwrite state for the new
   * code.
   */
  fun loadOrRefreshQrCode() {
    qrPollJob?.cancel()
    viewModelScope.launch(dispatchers.io) {
      // Clears the old error, status and typed verification code before the fetch, so stale
      // messages never sit next to a fresh QR.
      localQrState.value = localQrState.value.copy(
        isLoadingQr = true,
        errorMessage = null,
        statusMessage = null,
        verifyCodeInput = "",
      )
      try {
        val settings = settingsRepository.getCurrentSettings()
        // The demo path needs both the constructor flag and the demo-model setting. If
        // generateDemoQrCode returns null, execution falls through to the real network fetch.
        if (isDebugDemoSupported && settings.useDemoModel) {
          val timestamp = clock.nowMillis()
          val response = VariantInboxSupport.generateDemoQrCode(timestamp)
          if (response != null) {
            rawLogBuffer.record(
              ILinkProtocolTrace(
                direction = "IN",
                endpoint = "ilink/bot/get_bot_qrcode (demo)",
                httpStatus = 200,
                redactedJson = """{"qrcode":"${response.qrcode}","qrcode_img_content":"${response.qrcodeImgContent}"}""",
              ),
            )
            localQrState.value = localQrState.value.copy(
              isLoadingQr = false,
              qrCodeToken = response.qrcode,
              qrContent = response.qrcodeImgContent,
              qrPollStatusText = "离线演示二维码已生成；点击下方「模拟扫码确认绑定」即可离线验收",
            )
            return@launch
          }
        }

        val loginBaseUrl = stateRepository.getApiBaseUrl()
        // listOfNotNull turns a missing stored bot token into an empty list instead of a list
        // holding null.
        val response = iLinkApi.fetchBotQrCode(localTokens = listOfNotNull(stateRepository.getBotToken()), baseUrl = loginBaseUrl)
        localQrState.value = localQrState.value.copy(
          isLoadingQr = false,
          qrCodeToken = response.qrcode,
          qrContent = response.qrcodeImgContent,
          activePollBaseUrl = loginBaseUrl,
          qrPollStatusText = "请使用手机微信扫描上方二维码",
        )
        // The poll loop gets the same base URL that issued the QR, and it is also stored as
        // activePollBaseUrl for later verification-code submissions.
        startQrPollLoop(
          qrcode = response.qrcode,
          verifyCode = null,
          initialBaseUrl = loginBaseUrl,
        )
      } catch (cancellation: CancellationException) {
        // Cancellation is rethrown so that cancelling viewModelScope is not shown to the user as a
        // QR fetch error.
        throw cancellation
      } catch (error: Throwable) {
        localQrState.value = localQrState.value.copy(
          isLoadingQr = false,
          errorMessage = "获取微信二维码失败：${error.message ?: "请检查网络后重试"}",
        )
      }
    }
  }

  fun updateVerifyCodeInput(value: String) {
    localQrState.value = localQrState.value.copy(
      verifyCodeInput = value,
      errorMessage = null,
    )
  }

  /**
   * With no QR token there is nothing to verify, so the call does nothing. Whitespace-only input
   * counts as empty after trim and produces a prompt instead.
   */
  fun submitVerifyCode() {
    val snapshot = localQrState.value
    val qrcode = snapshot.qrCodeToken ?: return
    val verifyCode = snapshot.verifyCodeInput.trim()
    if (verifyCode.isEmpty()) {
      localQrState.value = snapshot.copy(errorMessage = "请输入微信安全验证码")
      return
    }
    // Restarts polling for the same QR with the code attached. If activePollBaseUrl is null,
    // startQrPollLoop falls back to the default host.
    startQrPollLoop(
      qrcode = qrcode,
      verifyCode = verifyCode,
      initialBaseUrl = snapshot.activePollBaseUrl,
    )
  }

  fun saveQrToGallery() {
    // Take a snapshot so the coroutine and any subsequent UI state writes cannot race.
    val qrSnapshot = localQrState.value.qrContent
    if (qrSnapshot.isNullOrBlank()) {
      // tryEmit is used because this branch runs outside a coroutine.
      _events.tryEmit(WeChatBindUiEvent.ShowToast("请先生成绑定二维码"))
      return
    }
    viewModelScope.launch(dispatchers.io) {
      localQrState.value = localQrState.value.copy(isSavingQr = true, errorMessage = null)
      try {
        qrGallerySaveAction.saveQrContent(qrSnapshot)
          .onSuccess { keptFileName ->
            val successMsg = "二维码已保存到相册：$keptFileName"
            localQrState.value = localQrState.value.copy(statusMessage = successMsg)
            _events.emit(WeChatBindUiEvent.ShowToast(successMsg))
          }
          .onFailure { error ->
            val errorMsg = "保存二维码失败：${error.message ?: "未知错误"}"
            localQrState.value = localQrState.value.copy(errorMessage = errorMsg)
            _events.emit(WeChatBindUiEvent.ShowToast(errorMsg))
          }
      } finally {
        // The saving flag is cleared in finally, so it resets whether the save succeeds, returns a
        // failure, or throws.
        localQrState.value = localQrState.value.copy(isSavingQr = false)
      }
    }
  }

  fun startService() {
    viewModelScope.launch(dispatchers.io) {
      val snapshot = stateRepository.getState()
      // An unbound or expired session blocks the start. The message distinguishes an expired login
      // from one that was never bound.
      if (!snapshot.isBoundAndActive) {
        localQrState.value = localQrState.value.copy(
          errorMessage = if (snapshot.isExpired) {
            "微信登录已过期，请先重新扫码绑定"
          } else {
            "请先扫码绑定微信后再启动收件服务"
          },
        )
        return@launch
      }

      serviceController.startForegroundService()
      localQrState.value = localQrState.value.copy(
        errorMessage = null,
        statusMessage = "已启动微信收件后台服务",
      )
    }
  }

  fun stopService() {
    // Runs on the caller's thread, unlike startService, which first reads repository state on IO.
    serviceController.stopService(true)
    localQrState.value = localQrState.value.copy(
      errorMessage = null,
      statusMessage = "已手动停止微信收件后台服务",
    )
  }

  fun unbindWeChat() {
    qrPollJob?.cancel()
    // Example: if the captured generation is 4 and unbind commits and produces 5, the follow-up
    // runs only while the generation is still 5. If a rebind moves it to 6 in between, the service
    // stop and the state reset are skipped.
    val expectedGeneration = stateRepository.generation.value
    viewModelScope.launch(dispatchers.io) {
      // Only continue once the unbind has committed under the captured generation.
      val unbound = stateRepository.unbind(expectedGeneration)
      if (!unbound) return@launch
      // The follow-up only runs while the generation is still the one the unbind produced.
      stateRepository.ifCurrent(expectedGeneration + 1) {
        serviceController.stopService(true)
        // A fresh LocalQrUiState discards the QR token, content and poll base URL along with the
        // other local fields.
        localQrState.value = LocalQrUiState(statusMessage = "已解绑并清空微信登录态")
      }
    }
  }

  fun demoConfirmBind() {
    if (!isDebugDemoSupported) return
    qrPollJob?.cancel()
    viewModelScope.launch(dispatchers.io) {
      val settings = settingsRepository.getCurrentSettings()
      // Even with the debug flag on, the demo-model setting must be enabled. Otherwise the user is
      // told to enable it and nothing is bound.
      if (!settings.useDemoModel) {
        localQrState.value = localQrState.value.copy(
          errorMessage = "请先在管理员页开启演示模型",
        )
        return@launch
      }

      val timestamp = clock.nowMillis()
      val demoToken = VariantInboxSupport.generateDemoBotToken(timestamp)
      // A null demo token ends the action silently, with no error message shown.
      if (demoToken == null) {
        return@launch
      }

      rawLogBuffer.record(
        ILinkProtocolTrace(
          direction = "IN",
          endpoint = "ilink/bot/get_qrcode_status (demo)",
          httpStatus = 200,
          redactedJson = """{"status":"confirmed","bot_token":"$demoToken","ilink_user_id":"demo_owner"}""",
        ),
      )
      stateRepository.saveBoundSession(demoToken, "https://ilinkai.weixin.qq.com", true)
      // The update cursor is derived from the timestamp, so a demo bind at 1000 records
      // getUpdatesBuf "demo_buf_1000". An empty message list means no inbox items are stored.
      val pollResponse = ILinkGetUpdatesResponse(
        ret = 0,
        msgs = emptyList(),
        getUpdatesBuf = "demo_buf_$timestamp",
      )
      stateRepository.handlePollResult(pollResponse, emptyList<InboxItemEntity>(), timestamp)
      // Only a trace of the onboarding message is recorded. No message is actually sent in demo
      // mode.
      rawLogBuffer.record(
        ILinkProtocolTrace(
          direction = "OUT",
          endpoint = "ilink/bot/sendmessage (demo)",
          httpStatus = 200,
          redactedJson = """{"msg":{"to_user_id":"demo_owner","text":"$ONBOARDING_GUIDE_TEXT"}}""",
        ),
      )
      notificationHelper?.cancelExpiredNotification()
      serviceController.startForegroundService()
      localQrState.value = LocalQrUiState(statusMessage = "绑定成功，已启动收件服务并发送 3 步使用引导")
    }
  }

  fun demoSimulateSessionExpired() {
    if (!isDebugDemoSupported) return
    qrPollJob?.cancel()
    viewModelScope.launch(dispatchers.io) {
      rawLogBuffer.record(
        ILinkProtocolTrace(
          direction = "IN",
          endpoint = "ilink/bot/getupdates (demo)",
          httpStatus = 200,
          redactedJson = """{"ret":0,"errcode":-14,"errmsg":"session stale"}""",
        ),
      )
      stateRepository.markSessionExpired()
      // Stops the service with false, whereas the manual stop and the unbind pass true.
      serviceController.stopService(false)
      notificationHelper?.postExpiredNotification("微信连接已过期，点此重新扫码")
      // The same text goes to the notification and to errorMessage, so the screen and the
      // notification match.
      localQrState.value = localQrState.value.copy(
        statusMessage = null,
        errorMessage = "微信连接已过期，点此重新扫码",
      )
    }
  }

  override fun onCleared() {
    qrPollJob?.cancel()
    super.onCleared()
  }

  /**
   * Saves the session before starting the service, so the service starts with the new token
   * already stored.
   */
  internal suspend fun completeRealBinding(
    botToken: String,
    normalizedHost: String?,
    ilinkUserId: String?,
  ) {
    // A null, empty or blank host falls back to the default host. A non-blank host is used
    // trimmed.
    val baseUrl = normalizedHost?.trim()?.takeIf { it.isNotEmpty() } ?: "https://ilinkai.weixin.qq.com"
    stateRepository.saveBoundSession(botToken, baseUrl, true)
    notificationHelper?.cancelExpiredNotification()
    serviceController.startForegroundService()

    // Onboarding is attempted only when a user id is known. runCatching turns any failure of the
    // send into false, so a failed guide never undoes the binding.
    val onboardingDelivered = if (ilinkUserId.isNullOrBlank()) {
      false
    } else {
      runCatching {
        iLinkApi.sendTextMessage(
          botToken = botToken,
          toUserId = ilinkUserId,
          text = ONBOARDING_GUIDE_TEXT,
          contextToken = null,
          baseUrl = baseUrl,
        )
      }.isSuccess
    }

    localQrState.value = LocalQrUiState(
      statusMessage = if (onboardingDelivered) {
        "连接成功，使用说明已发到你的微信"
      } else {
        "连接成功，已开始接收消息"
      },
    )
  }

  internal fun normalizeRedirectHost(rawRedirectHost: String): String {
    return if (rawRedirectHost.startsWith("http://") || rawRedirectHost.startsWith("https://")) {
      rawRedirectHost
    } else {
      "https://$rawRedirectHost"
    }
  }

  /**
   * The checks are ordered by precedence: expiry, then missing binding, then error, then running.
   * For example, an expired state with running set to true still yields the disconnected text.
   */
  internal fun formatSourceStatusText(
    state: ILinkStateSnapshot,
    sourceStatus: SourceStatus,
    running: Boolean,
  ): String {
    if (state.isExpired || sourceStatus is SourceStatus.Expired) {
      return "连接已断开，请重新扫码"
    }
    if (!state.hasBotToken || state.sessionState == "unbound") {
      return "未连接"
    }
    if (sourceStatus is SourceStatus.Error) {
      return "正在重连…"
    }
    if (running || sourceStatus is SourceStatus.Running) {
      return "已连接"
    }
    return "已暂停"
  }

  /**
   * Synchronized so that two concurrent callers cannot both cancel the old job and then both
   * launch loops, which would leave one loop untracked and uncancellable.
   */
  @Synchronized
  private fun startQrPollLoop(qrcode: String, verifyCode: String?, initialBaseUrl: String?) {
    qrPollJob?.cancel()
    qrPollJob = viewModelScope.launch(dispatchers.io) {
      // Clears needsVerifyCode and any error before polling, so a previous verification prompt
      // does not linger on a restarted loop.
      localQrState.value = localQrState.value.copy(
        activePollBaseUrl = initialBaseUrl ?: "https://ilinkai.weixin.qq.com",
        needsVerifyCode = false,
        errorMessage = null,
      )
      // The loop receives its own coroutine scope, which ties its lifetime to qrPollJob.
      pollQrLoop(this, initialBaseUrl ?: "https://ilinkai.weixin.qq.com", verifyCode, qrcode)
    }
  }

  /**
   * ONBOARDING_GUIDE_TEXT is sent in the real onboarding message and embedded in the demo trace,
   * so both show the same guide.
   */
  companion object {
    /**
     * Onboarding guide message sent to the bound WeChat owner right after the QR bind.
     */
    const val ONBOARDING_GUIDE_TEXT = (
      "DreamFlutter Mobile 微信收件 Bot 已绑定成功！三步发送客户资料：\n" +
        "1. 聊天记录：请用手机「滚动截屏」发给我，对话气泡与顺序更完整；\n" +
        "2. 图片/户型图/报价单：请逐条或多选逐条转发给我（勿用合并转发）；\n" +
        "3. 现场备忘：直接对我发语音，系统会自动转文字归档。"
      )
  }
}
