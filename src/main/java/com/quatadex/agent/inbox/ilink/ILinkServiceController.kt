/*
 * Contract for starting, stopping and waking the service that acts as an inbox source, with its
 * running state exposed as a flow.
 */
package com.quatadex.agent.inbox.ilink

import com.quatadex.agent.inbox.InboxSource
import kotlinx.coroutines.flow.StateFlow

interface ILinkServiceController : InboxSource {
    val isServiceRunning: StateFlow<Boolean>

    /** service 被手动停止时为 true；否则为 false。 */
    val isManuallyStopped: Boolean

    fun startForegroundService()

    fun stopService(manual: Boolean = true)

    fun startIfBound()

    /** 唤醒轮询循环。 */
    fun wakePollLoop()
}
