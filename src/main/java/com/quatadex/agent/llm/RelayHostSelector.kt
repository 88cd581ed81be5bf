/*
 * Orders candidate relay base URLs for attempts and learns from their outcomes. orderedCandidates
 * reads preferredHost and the cooldown map, and reportSuccess and reportFailure update them. All
 * three key on the normalized URL, so spellings that normalize alike share one state.
 * isHostLevelFailure classifies a throwable as host-level by its exception type, its cause chain
 * or keywords in an AppError.Transient message.
 */
package com.quatadex.agent.llm

import com.quatadex.agent.core.common.AppError
import com.quatadex.agent.core.common.Clock
import com.quatadex.agent.core.common.SystemWallClock
import java.io.InterruptedIOException
import java.net.ConnectException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import javax.net.ssl.SSLException

/**
 * 中转线路主机自动选路：记住上次成功的优选主机，对主机级失败的主机设冷却窗口；
 * 冷却中的主机排在候选队列最后（仍留作保底），一次成功即清除其冷却。
 *
 * 线程安全：所有可变状态（偏好主机、主机冷却表）封在 [synchronized] 块里。
 *
 * @param clock 注入时钟，用于计算冷却窗口。
 * @param hostCooldownMs 某主机失败后的冷却时长（毫秒）。
 */
class RelayHostSelector(
    private val clock: Clock = SystemWallClock,
    private val hostCooldownMs: Long = DEFAULT_HOST_COOLDOWN_MS,
) {
    private val lock = Any()
    private var preferredHost: String? = null
    private val failedUntilByHost = mutableMapOf<String, Long>()

    /**
     * 产出候选基地址的尝试顺序（优选 > 非冷却 > 冷却结束最早者）。
     *
     * @param hosts 候选基地址列表，允许为空。
     * @param nowMillis 当前时刻；默认取 [clock]。
     * @return 归一化、去重后的候选基地址列表；若无任何可用候选则为空列表。
     */
    fun orderedCandidates(hosts: List<String>, nowMillis: Long = clock.nowMillis()): List<String> {
        // Normalizing before distinct() merges variants of one URL into a single entry, which
        // keeps the position of its first occurrence.
        val normalized = hosts
            .map { normalizeOpenAiBaseUrl(it) }
            .filter { it.isNotBlank() }
            .distinct()
        if (normalized.isEmpty()) return emptyList()

        synchronized(lock) {
            // 顺手清掉已过期的冷却条目，表不无限膨胀
            failedUntilByHost.entries.removeAll { it.value <= nowMillis }

            val ready = normalized.filter { (failedUntilByHost[it] ?: 0L) <= nowMillis }
            // Example: at nowMillis 1000, host a cooling until 5000 and host b until 2000 give
            // cooling [b, a], placed after every ready host.
            val cooling = normalized.filter { (failedUntilByHost[it] ?: 0L) > nowMillis }
                .sortedBy { failedUntilByHost[it] ?: 0L }

            // 优选主机（若在非冷却候选里）排到最前
            val headed = preferredHost
                ?.takeIf { it in ready }
                ?.let { p -> listOf(p) + ready.filter { it != p } }
                ?: ready

            return headed + cooling
        }
    }

    /** 记录某候选主机成功：升为优选、清除其冷却。 */
    fun reportSuccess(hostUrl: String) {
        // A URL that normalizes to blank is ignored, so it can neither become preferred nor clear
        // a cooldown.
        val normalized = normalizeOpenAiBaseUrl(hostUrl).takeIf { it.isNotBlank() } ?: return
        synchronized(lock) {
            preferredHost = normalized
            failedUntilByHost.remove(normalized)
        }
    }

    /** 记录某候选主机主机级失败：进入冷却窗口。 */
    fun reportFailure(hostUrl: String, nowMillis: Long = clock.nowMillis()) {
        val normalized = normalizeOpenAiBaseUrl(hostUrl).takeIf { it.isNotBlank() } ?: return
        synchronized(lock) {
            failedUntilByHost[normalized] = nowMillis + hostCooldownMs
            // Only a failure of the preferred host itself drops the preference; failures of other
            // hosts leave it in place.
            if (preferredHost == normalized) preferredHost = null
        }
    }

    /** 当前优选主机（无则 null）。 */
    fun currentPreferredHost(): String? = synchronized(lock) { preferredHost }

    /** 清空偏好与冷却表。 */
    fun reset() {
        synchronized(lock) {
            preferredHost = null
            failedUntilByHost.clear()
        }
    }

    companion object {
        /** 默认冷却 3 分钟。 */
        const val DEFAULT_HOST_COOLDOWN_MS: Long = 3 * 60_000L

        /**
         * 判断一次失败是否算"主机级故障"（连不通 / 超时等），从而值得换下一台主机。
         * 沿 cause 链递归检查；[AppError.Transient] 按消息中的关键字判断。
         */
        fun isHostLevelFailure(throwable: Throwable): Boolean {
            when (throwable) {
                is UnknownHostException,      // DNS 解析失败
                is ConnectException,          // TCP 连不上（拒绝 / 不可达）
                is SSLException,              // TLS 握手失败
                is SocketTimeoutException,    // 连接 / 读超时
                is InterruptedIOException,
                -> return true
            }
            // Checked only when the throwable's own type did not match; the identity test stops
            // recursion on a cause that points to itself.
            throwable.cause?.let {
                if (it !== throwable && isHostLevelFailure(it)) return true
            }
            // A Transient error with no host-level cause counts only for these message keywords:
            // "HTTP 503" returns true, "HTTP 500" returns false.
            if (throwable is AppError.Transient) {
                val msg = throwable.message.orEmpty()
                return "无法连接" in msg ||
                    "网络请求超时" in msg ||
                    "HTTP 502" in msg ||
                    "HTTP 503" in msg ||
                    "HTTP 504" in msg
            }
            return false
        }
    }
}
