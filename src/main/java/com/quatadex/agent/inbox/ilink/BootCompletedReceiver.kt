/*
 * On boot or after an app update, restarts the receiver service if the stored state says the
 * account is bound and active. Dependencies come from the global Koin container. If the container
 * is not started or the state repository or controller is missing, the receiver does nothing.
 */
package com.quatadex.agent.inbox.ilink

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.quatadex.agent.core.log.AppLogger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import org.koin.core.context.GlobalContext

class BootCompletedReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent?) {
        val action = intent?.action ?: return
        if (action != Intent.ACTION_BOOT_COMPLETED && action != Intent.ACTION_MY_PACKAGE_REPLACED) return

        val koin = GlobalContext.getOrNull() ?: return
        val stateRepo = koin.getOrNull<ILinkStateRepository>() ?: return
        val controller = koin.getOrNull<ILinkServiceController>() ?: return
        val logger = koin.getOrNull<AppLogger>()

        // goAsync keeps the broadcast alive while the state is read off the main thread, and the
        // finally block releases it on every path, failures included.
        val pendingResult = goAsync()
        CoroutineScope(SupervisorJob() + Dispatchers.IO).launch {
            try {
                val state = stateRepo.getState()
                if (state.isBoundAndActive) {
                    logger?.i(
                        "BootCompletedReceiver",
                        "收到 $action 且微信已绑定，启动收件服务",
                    )
                    controller.startForegroundService()
                }
            } catch (t: Throwable) {
                logger?.w("BootCompletedReceiver", "开机恢复收件服务失败", t)
            } finally {
                pendingResult.finish()
            }
        }
    }
}
