/*
 * Counts down once per second, publishing the remaining seconds, then clears the auth error.
 */
package com.quatadex.agent.ui.settings

import kotlinx.coroutines.delay

/** 登录锁定倒计时：每秒更新剩余秒数，结束后清除锁定提示。 */
internal class UpdateLockoutCountdownAction(
    private val totalSecs: Long,
    private val model: SettingsViewModel,
) {
    suspend fun run() {
        var remaining = totalSecs
        // With totalSecs of 3, the values 2, 1 and 0 are published. A value of zero or below skips
        // the loop.
        while (remaining > 0L) {
            delay(1000L)
            remaining--
            model.lockoutRemainingSeconds.value = remaining
        }
        model.authError.value = null
    }
}
