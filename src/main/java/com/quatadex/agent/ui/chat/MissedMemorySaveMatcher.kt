/*
 * Returns the signal only when both arguments are non-null and the signal's threadId equals the
 * given thread; otherwise it returns null.
 */
package com.quatadex.agent.ui.chat

import com.quatadex.agent.memory.MissedMemorySaveSignal

class MissedMemorySaveMatcher : suspend (
    Long?,
    MissedMemorySaveSignal?,
) -> MissedMemorySaveSignal? {
    override suspend fun invoke(
        threadId: Long?,
        signal: MissedMemorySaveSignal?,
    ): MissedMemorySaveSignal? {
        val safeThreadId = threadId ?: return null
        val safeSignal = signal ?: return null
        return safeSignal.takeIf { it.threadId == safeThreadId }
    }
}
