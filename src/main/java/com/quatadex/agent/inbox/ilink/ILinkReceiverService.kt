/*
 * Runs iLink message polling as a foreground service and restarts or stops it according to the
 * start commands it receives. Each start command launches a coroutine that drives ILinkPollRunner.
 * That loop merges local wake signals with the controller's wake signals and reports status and
 * session expiry back on the main dispatcher. Two fields coordinate the loops: latestStartId
 * records the newest command, and ownerStartId marks which loop currently holds the service. Each
 * loop's finally block reads both to decide whether to restart with a newer startId, stop the
 * service, or do nothing because a newer loop has taken over.
 */
package com.quatadex.agent.inbox.ilink

import android.app.Service
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder
import androidx.core.app.ServiceCompat
import com.quatadex.agent.core.common.Clock
import com.quatadex.agent.core.common.DispatchersProvider
import com.quatadex.agent.core.log.AppLogger
import com.quatadex.agent.core.settings.SettingsRepository
import com.quatadex.agent.inbox.SourceStatus
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.merge
import org.koin.android.ext.android.inject

/**
 * iLink Bot 消息收件箱长轮询前台服务。
 *
 * 通过 [ILinkPollRunner] 长轮询循环拉取消息：
 * - 状态变化镜像到 [AndroidILinkServiceController]，并更新前台通知文案；
 * - 会话过期（-14）时调用 [ILinkNotificationHelper.postExpiredNotification] 通知用户；
 * - 循环结束后若没有更新的启动请求则停止服务。
 *
 * Android 14 起使用 FGS type=specialUse。
 */
class ILinkReceiverService : Service() {

    /**
     * Binding is not supported; clients interact only through start intents.
     */
    override fun onBind(intent: Intent?): IBinder? = null

    private val iLinkApi: ILinkApi by inject()
    private val stateRepository: ILinkStateRepository by inject()
    private val batchProcessor: ILinkBatchProcessor by inject()
    private val settingsRepository: SettingsRepository by inject()
    private val serviceController: ILinkServiceController by inject()
    internal val notificationHelper: ILinkNotificationHelper by inject()
    internal val rawLogBuffer: ILinkRawLogBuffer by inject()
    internal val dispatchers: DispatchersProvider by inject()
    private val clock: Clock by inject()
    internal val logger: AppLogger by inject()

    /**
     * Created in onCreate and cancelled in onDestroy. The SupervisorJob keeps one failed child,
     * such as a status update, from cancelling the poll loop.
     */
    private lateinit var serviceScope: CoroutineScope
    private var pollJob: Job? = null
    /** 最近一次 onStartCommand 的 startId，stopSelfResult 防竞态。 */
    internal var latestStartId: Int = 0
    /** 当前轮询循环所属的 startId，0 表示没有循环持有服务。 */
    @Volatile internal var ownerStartId: Int = 0

    /**
     * tryEmit never suspends. A signal is dropped when the buffer is full or when no loop is
     * collecting.
     */
    private val localWakeSignals = MutableSharedFlow<Unit>(extraBufferCapacity = 16)

    override fun onCreate() {
        super.onCreate()
        serviceScope = CoroutineScope(SupervisorJob() + dispatchers.io)
        notificationHelper.ensureChannels()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Recorded before any branch so that a finishing loop can see that a newer command arrived
        // while it ran.
        latestStartId = startId
        when (intent?.action) {
            ACTION_STOP -> {
                logger.i(TAG, "收到停止收件服务指令")
                // Cleared before cancelling so the cancelled loop's finally block sees a mismatch
                // and neither restarts nor calls stopSelfResult a second time.
                ownerStartId = 0
                pollJob?.cancel()
                pollJob = null
                controllerImpl()?.let { controller ->
                    controller.onServiceStopped()
                    controller.updateStatus(SourceStatus.Idle)
                }
                stopForegroundCompat()
                stopSelfResult(startId)
                // Not sticky, so the system does not recreate the service after an explicit stop.
                return START_NOT_STICKY
            }
            ACTION_WAKE_POLL -> {
                ensureForeground()
                localWakeSignals.tryEmit(Unit)
                // 兜底：若轮询循环已结束，重新启动。
                if (pollJob == null || !pollJob!!.isActive) {
                    launchPollLoop(startId)
                }
                return START_STICKY
            }
        }
        // Any other action, including ACTION_START or a null intent from a sticky restart, cancels
        // the current loop and starts a fresh one.
        ensureForeground()
        launchPollLoop(startId)
        return START_STICKY
    }

    override fun onDestroy() {
        // Zeroed so that no pending cleanup treats itself as the owner.
        ownerStartId = 0
        pollJob?.cancel()
        controllerImpl()?.onServiceStopped()
        serviceScope.cancel()
        super.onDestroy()
    }

    /** 启动新的长轮询循环协程，并标注 [ownerStartId]，finally 块校验 ownership 防竞态。 */
    internal fun launchPollLoop(startId: Int) {
        // Set before cancelling the old job. For example, if loop 1 is cancelled by start 2,
        // ownerStartId is already 2, so loop 1's finally block skips all cleanup.
        ownerStartId = startId
        pollJob?.cancel()
        controllerImpl()?.onServiceStarted()
        pollJob = serviceScope.launch {
            // listOfNotNull drops the controller's flow when the controller is not the Android
            // implementation, leaving only local wakes.
            val wakeFlow = listOfNotNull(
                localWakeSignals,
                controllerImpl()?.wakeSignals,
            ).merge()
            val runner = ILinkPollRunner(
                iLinkApi = iLinkApi,
                stateRepository = stateRepository,
                batchProcessor = batchProcessor,
                clock = clock,
                pollTimeoutMs = ILinkPollRunner.DEFAULT_POLL_TIMEOUT_MS,
                isDemoSession = { false },
                onDemoPollTick = { updatesBuf, _ ->
                    // 每次轮询完成记录一条协议日志。
                    rawLogBuffer.record(
                        ILinkProtocolTrace(
                            direction = "IN",
                            endpoint = "ilink/bot/getupdates (demo)",
                            httpStatus = 200,
                            redactedJson = "{\"ret\":0,\"msgs\":[],\"get_updates_buf\":\"$updatesBuf\"}",
                        )
                    )
                },
            )
            try {
                // Clears any expired-session notice left by an earlier loop before polling
                // resumes.
                notificationHelper.cancelExpiredNotification()
                runner.run(
                    wakeSignals = wakeFlow,
                    onStatusChanged = { status ->
                        serviceScope.launch(dispatchers.main) {
                            // 只有当前 ownerStartId 仍是本循环时才写状态，防护旧循环覆盖新循环
                            if (ownerStartId != startId) return@launch
                            controllerImpl()?.updateStatus(status)

                            // Expired and Idle map to null, which leaves the foreground text
                            // unchanged. Error messages are cut to 36 characters.
                            val notification = when (status) {
                                SourceStatus.Running -> "正在监听微信收件 Bot 消息…"
                                is SourceStatus.Error -> "微信连接重连中：${status.message.take(36)}"
                                is SourceStatus.Expired, SourceStatus.Idle -> null
                            }
                            notification?.let { notificationHelper.updateForegroundStatus(it) }
                        }
                    },
                    onSessionExpired = { message ->
                        // iLink -14 会话过期：通知用户。
                        withContext(dispatchers.main) {
                            if (ownerStartId != startId) return@withContext
                            logger.w(TAG, "iLink 返回 -14 会话过期，停止轮询并通知用户")
                            notificationHelper.postExpiredNotification(message)
                        }
                    },
                ).also { reason ->
                    logger.i(TAG, "轮询循环结束: reason=$reason")
                }
            } finally {
                // 只有当 ownerStartId 仍是本循环才清理，防止旧循环清掉新循环的状态
                serviceScope.launch(dispatchers.main) {
                    // Runs on main, the same thread as onStartCommand, so the startId comparisons
                    // here are not interleaved with new commands.
                    if (ownerStartId == startId) {
                        // 期间收到了新的启动请求：以最新 startId 重启循环
                        if (latestStartId != startId) {
                            // Example: loop 3 ends while a wake set latestStartId to 4, so polling
                            // continues as loop 4.
                            launchPollLoop(latestStartId)
                        } else {
                            ownerStartId = 0
                            controllerImpl()?.onServiceStopped()
                            stopForegroundCompat()
                            // stopSelfResult stops the service only if startId is still the
                            // latest. A command arriving after this check therefore keeps the
                            // service alive.
                            stopSelfResult(startId)
                        }
                    }
                }
            }
        }
    }

    private fun ensureForeground() {
        val notification = notificationHelper.buildForegroundNotification()
        // FGS type specialUse is passed on API 34 and later; older versions get 0.
        val serviceType = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE
        } else {
            0
        }
        ServiceCompat.startForeground(
            this,
            ILinkNotificationHelper.FOREGROUND_NOTIFICATION_ID,
            notification,
            serviceType,
        )
    }

    internal fun stopForegroundCompat() {
        // Also removes the foreground notification.
        ServiceCompat.stopForeground(this, ServiceCompat.STOP_FOREGROUND_REMOVE)
    }

    /**
     * Returns null for any other controller implementation, which silently skips status mirroring
     * and wake merging.
     */
    internal fun controllerImpl(): AndroidILinkServiceController? =
        serviceController as? AndroidILinkServiceController

    companion object {
        private const val TAG = "ILinkReceiverService"

        /**
         * Not matched in onStartCommand; it takes the default path.
         */
        const val ACTION_START = "com.quatadex.agent.action.ILINK_START"
        const val ACTION_STOP = "com.quatadex.agent.action.ILINK_STOP"
        /** 唤醒式收件：向轮询循环发送一次唤醒信号。 */
        const val ACTION_WAKE_POLL = "com.quatadex.agent.action.ILINK_WAKE_POLL"
    }
}
