/*
 * Supplies an optional start message id per thread; None answers null for every thread.
 */
package com.quatadex.agent.chat

fun interface DegradedContextStartProvider {
    fun getEffectiveStartMsgId(threadId: Long): Long?

    companion object {
        val None: DegradedContextStartProvider = DegradedContextStartProvider { null }
    }
}
