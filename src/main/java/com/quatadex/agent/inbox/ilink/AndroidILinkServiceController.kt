/*
 * Drives the receiver service with start, stop and wake-poll intents, and exposes its status,
 * running flag and wake signals as flows. start and startForegroundService clear the manual-stop
 * flag and stop sets it. startIfBound checks that flag, so it does nothing after a user stop until
 * one of the start methods is called again. The running flag changes only through stopService,
 * onServiceStarted and onServiceStopped, so wakePollLoop and startIfBound act on whatever those
 * last reported.
 */
package com.quatadex.agent.inbox.ilink

import android.app.ForegroundServiceStartNotAllowedException
import android.content.Context
import android.content.Intent
import android.os.Build
import androidx.core.content.ContextCompat
import com.quatadex.agent.core.common.DispatchersProvider
import com.quatadex.agent.core.log.AppLogger
import com.quatadex.agent.inbox.SourceStatus
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow

class AndroidILinkServiceController(
    private val context: Context,
    private val stateRepository: ILinkStateRepository,
    private val logger: AppLogger,
    dispatchers: DispatchersProvider,
) : ILinkServiceController {

    override val id: String = "wechat_ilink"

    /**
     * The SupervisorJob keeps one failed launch from cancelling the scope, so later startIfBound
     * calls still run.
     */
    private val scope = CoroutineScope(SupervisorJob() + dispatchers.io)

    private val _status = MutableStateFlow<SourceStatus>(SourceStatus.Idle)
    override val status: StateFlow<SourceStatus> = _status.asStateFlow()

    private val _isServiceRunning = MutableStateFlow(false)

    override val isServiceRunning: StateFlow<Boolean> = _isServiceRunning.asStateFlow()

    @Volatile
    override var isManuallyStopped: Boolean = false
        private set

    // 唤醒轮询循环的信号
    private val _wakeSignals = MutableSharedFlow<Unit>(extraBufferCapacity = 16)
    val wakeSignals: SharedFlow<Unit> = _wakeSignals.asSharedFlow()

    override fun start() {
        isManuallyStopped = false
        startForegroundService()
    }

    override fun stop() {
        stopService(manual = true)
    }

    override fun startIfBound() {
        if (isManuallyStopped) return
        scope.launch {
            // 读取状态失败时静默放弃
            val state = runCatching { stateRepository.getState() }.getOrNull() ?: return@launch
            if (state.isExpired) {
                _status.value = SourceStatus.Expired("微信连接已过期，点此重新扫码")
                return@launch
            }
            if (!state.isBoundAndActive) {
                _status.value = SourceStatus.Idle
                return@launch
            }
            // A service that is already running is only nudged to poll again, so no second
            // foreground start is sent.
            if (_isServiceRunning.value) {
                wakePollLoop()
            } else {
                dispatchStartIntent()
            }
        }
    }

    override fun startForegroundService() {
        isManuallyStopped = false
        dispatchStartIntent()
    }

    override fun stopService(manual: Boolean) {
        if (manual) {
            isManuallyStopped = true
        }
        val intent = Intent(context, ILinkReceiverService::class.java).apply {
            action = "com.quatadex.agent.action.ILINK_STOP"
        }
        // If the system refuses to deliver the stop action, the service is stopped directly
        // instead.
        runCatching { context.startService(intent) }.onFailure {
            context.stopService(Intent(context, ILinkReceiverService::class.java))
        }
        // Both flows are reset at once, without waiting for the service to confirm that it
        // stopped.
        _isServiceRunning.value = false
        _status.value = SourceStatus.Idle
    }

    override fun wakePollLoop() {
        // The flow signal is always sent, but the intent goes out only while the service counts as
        // running, so a wake never starts a stopped service.
        _wakeSignals.tryEmit(Unit)
        if (_isServiceRunning.value) {
            val intent = Intent(context, ILinkReceiverService::class.java).apply {
                action = "com.quatadex.agent.action.ILINK_WAKE_POLL"
            }
            runCatching { context.startService(intent) }
        }
    }

    internal fun onServiceStarted() {
        _isServiceRunning.value = true
    }

    internal fun onServiceStopped() {
        _isServiceRunning.value = false
    }

    internal fun updateStatus(newStatus: SourceStatus) {
        _status.value = newStatus
    }

    private fun dispatchStartIntent() {
        val intent = Intent(context, ILinkReceiverService::class.java).apply {
            action = "com.quatadex.agent.action.ILINK_START"
        }
        try {
            ContextCompat.startForegroundService(context, intent)
        } catch (t: Throwable) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S &&
                t is ForegroundServiceStartNotAllowedException
            ) {
                // Android 12+：后台启动前台服务被系统拒绝时仅告警
                logger.w("ILinkServiceCtrl", "系统限制后台启动前台服务，待下次打开 App 恢复", t)
            } else {
                logger.e("ILinkServiceCtrl", "启动微信收件前台服务失败", t)
            }
        }
    }
}
