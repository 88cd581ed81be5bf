package com.quatadex.agent.core.log

/**
 * 读取最近一次 relay 自检结果的契约。
 */
interface RelaySelfCheckProvider {
    /**
     * Suspending, so implementations may do I/O. The result is nullable.
     */
    suspend fun readLatestResult(): String?
}
