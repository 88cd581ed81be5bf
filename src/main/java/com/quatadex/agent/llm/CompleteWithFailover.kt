/*
 * Tries each chat route in the given order and, within a route, each relay host in the order the
 * host selector ranks them, returning the first successful completion. Routes with a blank API key
 * or no hosts are skipped. A host-level failure moves on to the next host of the same route, and
 * any other failure abandons the route for the next one. Successes are reported to the host
 * selector and circuit breaker, and failures go to the host selector or reportRouteFailure. Once
 * every route is used up, the last error is thrown.
 */
package com.quatadex.agent.llm

import com.quatadex.agent.core.common.AppError
import com.quatadex.agent.core.settings.ChatModelRoute
import com.quatadex.agent.core.settings.RelayTimeoutsConfig
import com.quatadex.agent.llm.dto.ChatRequest
import com.quatadex.agent.llm.dto.ChatResult
import com.quatadex.agent.llm.dto.RequestPriority
import java.util.concurrent.CancellationException
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.withTimeout

/**
 * 按 [orderedRoutes] 依次尝试主/备模型通道。
 */
internal suspend fun FailoverLlmClient.completeWithFailover(
    orderedRoutes: List<ChatModelRoute>,
    config: LlmConfig,
    request: ChatRequest,
    effectiveReasoningEffort: String,
    timeouts: RelayTimeoutsConfig,
): ChatResult {
    // Also records why a route was skipped, so the final throw explains the last failed attempt
    // instead of giving the generic message.
    var lastError: Throwable? = null
    var routeIdx = 0
    while (routeIdx < orderedRoutes.size) {
        val route = orderedRoutes[routeIdx]
        routeIdx++

        val apiKey = resolveRouteApiKey(config, route)
        if (apiKey.isBlank()) {
            lastError = AppError.Auth("渠道 ${channelLabel(config, route.channelId)} 尚未配置 API Key")
            continue
        }
        val channelHosts = resolveHostsForChannel(config, route.channelId)
        if (channelHosts.isEmpty()) {
            lastError = AppError.Content("未配置中转站节点地址")
            continue
        }

        // The host order is recomputed for each route from the current time, which is the same
        // clock value passed to the selector on failure reports.
        val orderedHosts = hostSelector.orderedCandidates(channelHosts, clock.nowMillis())
        var hostIdx = 0
        hostLoop@ while (hostIdx < orderedHosts.size) {
            val host = orderedHosts[hostIdx]
            hostIdx++

            var retried400 = false
            while (true) {
                // Flags are re-read on every pass, so a resend picks up any flag change made by
                // recordRecoverable400.
                val flags = compatAdapter.getFlags(route)
                val sendRequest = compatAdapter.applyFlags(
                    request.copy(
                        model = route.modelId,
                        reasoningEffort = effectiveReasoningEffort,
                    ),
                    flags,
                )
                // A foreground call gets the thinking time plus one chunk idle window. For
                // example, 60_000 + 30_000 gives 90_000 ms, and that single value bounds the read,
                // the call and the coroutine timeout.
                val callTimeout = if (request.priority == RequestPriority.BACKGROUND) {
                    timeouts.backgroundTotalTimeoutMs
                } else {
                    timeouts.foregroundThinkingTimeoutMs + timeouts.chunkIdleTimeoutMs
                }
                val target = EndpointTarget(
                    baseUrl = host,
                    apiKey = apiKey,
                    modelId = route.modelId,
                    connectTimeoutMs = timeouts.connectTimeoutMs,
                    readTimeoutMs = callTimeout,
                    callTimeoutMs = callTimeout,
                    preferMaxCompletionTokens = flags.preferMaxCompletionTokens,
                )
                try {
                    val result = withTimeout(callTimeout) {
                        httpClient.completeOnTarget(target, sendRequest)
                    }
                    hostSelector.reportSuccess(host)
                    circuitBreaker.reportSuccess(route.id)
                    return result
                } catch (t: Throwable) {
                    // TimeoutCancellationException is itself a CancellationException, so only real
                    // cancellations are rethrown here. A withTimeout expiry becomes a transient
                    // error, and 90_000 ms shows as 90s.
                    if (t is CancellationException && t !is TimeoutCancellationException) throw t
                    val error = if (t is TimeoutCancellationException) {
                        AppError.Transient("模型响应超时（>${callTimeout / 1_000}s）", t)
                    } else {
                        t
                    }
                    if (error is AppError.Cancelled) throw error
                    // A content error triggers one resend on the same host only when the adapter
                    // reports it as recoverable; otherwise it falls through to normal failure
                    // handling.
                    if (!retried400 && error is AppError.Content) {
                        val needCacheRetry = compatAdapter.recordRecoverable400(
                            route,
                            error.message.orEmpty(),
                        )
                        if (needCacheRetry) {
                            retried400 = true
                            continue
                        }
                    }
                    if (RelayHostSelector.isHostLevelFailure(error)) {
                        hostSelector.reportFailure(host, clock.nowMillis())
                    } else {
                        reportRouteFailure(route.id, error, request.priority, timeouts)
                    }
                    lastError = error
                    // 非节点级错误直接切换到下一条通道
                    if (!RelayHostSelector.isHostLevelFailure(error)) {
                        // Route-level failure: skip the remaining hosts and try the next route.
                        break@hostLoop
                    }
                    // Host-level failure: leave the retry loop and try the next host of this
                    // route.
                    break
                }
            }
        }
    }
    // Reached when every route was skipped or failed, or when the route list is empty.
    throw lastError ?: AppError.Transient("所有备用模型通道均不可用，请稍后重试")
}
