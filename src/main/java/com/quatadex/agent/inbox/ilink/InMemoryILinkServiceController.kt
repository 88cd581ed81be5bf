/*
 * An in-memory ILinkServiceController that flips its status flows and counts calls instead of
 * running a real service. start and startIfBound both go through startForegroundService, and stop
 * goes through stopService(manual = true). isManuallyStopped is set only by a manual stop and
 * cleared by any foreground start, and it gates startIfBound.
 */
package com.quatadex.agent.inbox.ilink

import com.quatadex.agent.inbox.SourceStatus
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class InMemoryILinkServiceController : ILinkServiceController {
    override val id = "wechat_ilink"

    private val _status = MutableStateFlow<SourceStatus>(SourceStatus.Idle)
    override val status: StateFlow<SourceStatus> = _status.asStateFlow()

    private val _isServiceRunning = MutableStateFlow(false)
    override val isServiceRunning: StateFlow<Boolean> = _isServiceRunning.asStateFlow()

    override var isManuallyStopped = false
        private set

    /**
     * Each counter only increments, so callers can check how often each operation ran.
     */
    var startCalls: Int = 0
        private set
    var stopCalls: Int = 0
        private set
    var wakeCalls: Int = 0
        private set

    override fun start() {
        startForegroundService()
    }

    override fun stop() {
        stopService(manual = true)
    }

    /**
     * Does nothing after a manual stop until start or startForegroundService clears the flag.
     */
    override fun startIfBound() {
        if (!isManuallyStopped) startForegroundService()
    }

    override fun startForegroundService() {
        isManuallyStopped = false
        startCalls++
        _isServiceRunning.value = true
        _status.value = SourceStatus.Running
    }

    override fun stopService(manual: Boolean) {
        if (manual) isManuallyStopped = true
        stopCalls++
        _isServiceRunning.value = false
        _status.value = SourceStatus.Idle
    }

    override fun wakePollLoop() {
        wakeCalls++
    }

    /**
     * running defaults to true only for Running, so both flows stay consistent unless the caller
     * overrides it.
     */
    fun setStatusForTest(status: SourceStatus, running: Boolean = status == SourceStatus.Running) {
        _status.value = status
        _isServiceRunning.value = running
    }
}
