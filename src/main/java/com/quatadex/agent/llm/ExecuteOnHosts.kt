/*
 * Runs a block against relay hosts in order until one succeeds, and reports the successful host to
 * the selector. Only host-level failures advance to the next host.
 */
package com.quatadex.agent.llm

import com.quatadex.agent.core.common.AppError
import java.util.concurrent.CancellationException

/**
 * 依次对 [orderedHosts] 中的每个中转站执行 [block]；
 * 节点级错误自动切到下一节点，其他错误直接抛出。
 */
internal suspend fun <T> FailoverLlmClient.executeOnHostsRoute(
    orderedHosts: List<String>,
    block: suspend (baseUrl: String) -> T,
): T {
    var lastError: Throwable? = null
    for (host in orderedHosts) {
        try {
            return block(host).also { hostSelector.reportSuccess(host) }
        } catch (t: Throwable) {
            if (t is CancellationException || t is AppError.Cancelled) throw t
            // This wrapper is unwrapped to its causeError and thrown at once, so no other host is
            // tried.
            if (t is AsyncImagePostSubmitException) {
                throw t.causeError
            }
            // A host-level failure is recorded with the current time before the next host is
            // tried. Any other error propagates immediately.
            if (RelayHostSelector.isHostLevelFailure(t)) {
                hostSelector.reportFailure(host, clock.nowMillis())
                lastError = t
                continue
            }
            throw t
        }
    }
    // Reached when the host list is empty or every host failed at host level.
    throw lastError ?: AppError.Transient("中转站连接失败，请稍后重试")
}
