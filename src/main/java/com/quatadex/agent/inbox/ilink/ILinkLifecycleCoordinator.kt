/*
 * Turns app foreground transitions and default-network availability into calls on the service
 * controller that start or wake inbox polling. register() adds this object as a process lifecycle
 * observer on the main dispatcher and installs the network callback. onStart checks the bound
 * state on the IO scope before starting. onAvailable wakes a running loop, or otherwise tries to
 * start one.
 */
package com.quatadex.agent.inbox.ilink

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities

import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.ProcessLifecycleOwner

import com.quatadex.agent.core.common.DispatchersProvider
import com.quatadex.agent.core.log.AppLogger

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/**
 * 微信 iLink 生命周期协调器：负责监听进程/网络事件，决定何时拉起或恢复收件轮询器。
 *
 * 触发条件：
 *  - 应用进入前台、已绑定微信且未被手动停止 → 启动收件轮询
 *  - 网络恢复 → 轮询运行中则唤醒，否则尝试启动
 */
class ILinkLifecycleCoordinator(
    private val context: Context,
    private val stateRepository: ILinkStateRepository,
    private val serviceController: ILinkServiceController,
    private val logger: AppLogger,
    private val dispatchers: DispatchersProvider,
) : DefaultLifecycleObserver {
    /**
     * The SupervisorJob stops one failed launch from cancelling the scope, so later onStart events
     * can still launch work.
     */
    private val scope = CoroutineScope(SupervisorJob() + dispatchers.io)

    /**
     * The flag is set before any registration work, so a second call returns even if the first
     * attempt failed.
     */
    private var registered = false

    /** 注册进程生命周期与网络监听；重复调用无效。 */
    fun register() {
        if (registered) return
        registered = true
        // The lifecycle observer is added on the main dispatcher, and any failure is only logged.
        scope.launch(dispatchers.main) {
            runCatching { ProcessLifecycleOwner.get().lifecycle.addObserver(this@ILinkLifecycleCoordinator) }
                .onFailure { logger.w(TAG, "注册 ProcessLifecycleOwner 失败", it) }
        }
        try {
            val connectivity = context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
                ?: return
            connectivity.registerDefaultNetworkCallback(networkCallback)
            // 注册时若已有可用网络，立即尝试启动。
            if (hasActiveNetwork(connectivity)) {
                serviceController.startIfBound()
            }
        } catch (throwable: Throwable) {
            logger.w(TAG, "注册 NetworkCallback 失败", throwable)
        }
    }

    override fun onStart(owner: LifecycleOwner) {
        scope.launch {
            // If reading the state throws or returns null, the start is skipped without logging.
            val state = runCatching { stateRepository.getState() }.getOrNull() ?: return@launch
            if (state.isBoundAndActive && !serviceController.isManuallyStopped) {
                logger.i(TAG, "应用进入前台且已绑定微信，恢复/唤醒收件轮询")
                serviceController.startIfBound()
            }
        }
    }

    private val networkCallback = object : ConnectivityManager.NetworkCallback() {
        override fun onAvailable(network: Network) {
            logger.d(TAG, "网络恢复，触发微信收件箱补拉")
            // When polling is already running, the loop is woken rather than started a second
            // time.
            if (serviceController.isServiceRunning.value) {
                serviceController.wakePollLoop()
            } else {
                serviceController.startIfBound()
            }
        }
    }

    private fun hasActiveNetwork(cm: ConnectivityManager): Boolean {
        // A missing active network or missing capabilities both count as no usable network.
        val net = cm.activeNetwork ?: return false
        val caps = cm.getNetworkCapabilities(net) ?: return false
        return caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
    }

    companion object {
        private const val TAG = "ILinkLifecycle"
    }
}
