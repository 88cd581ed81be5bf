/*
 * Streams a chat reply with failover, trying routes in the given order and, within each route,
 * hosts in the order the host selector gives. Each attempt rebuilds the request with the route's
 * model and compatibility flags, streams it through collectStreamWithWatchdog, and passes events
 * to this flow through StreamAttemptEmitter. On success, the host selector and circuit breaker are
 * told and the flow ends. A failure is charged either to the host or to the route, and that
 * decides whether to try the next host or the next route. Once any delta has reached the
 * collector, the error is rethrown instead.
 */
package com.quatadex.agent.llm

import com.quatadex.agent.core.common.AppError
import com.quatadex.agent.core.settings.ChatModelRoute
import com.quatadex.agent.core.settings.RelayTimeoutsConfig
import com.quatadex.agent.llm.dto.ChatRequest
import com.quatadex.agent.llm.dto.RequestPriority
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlin.jvm.internal.Ref

internal suspend fun FailoverLlmClient.streamChatBlock(
  orderedRoutes: List<ChatModelRoute>,
  config: LlmConfig,
  request: ChatRequest,
  effectiveReasoningEffort: String?,
  timeouts: RelayTimeoutsConfig,
): Flow<StreamEvent> = flow {
  var lastError: Throwable? = null
  // Shared with the emitter; after each failed attempt it is read to decide whether failover is
  // still allowed.
  val emittedAnyDelta = Ref.BooleanRef()
  val emitter = StreamAttemptEmitter(emittedAnyDelta, this)
  routeLoop@ for (routeIndex in orderedRoutes.indices) {
    val route = orderedRoutes[routeIndex]
    val key = resolveRouteApiKey(config, route)
    if (key.isBlank()) {
      lastError =
        AppError.Auth(
          message = "渠道 ${channelLabel(config, route.channelId)} 尚未配置 API Key",
        )
      // Skipping here also skips the RouteSwitched event below, so that event only follows a route
      // whose hosts were tried.
      continue@routeLoop
    } else {
      var hosts = resolveHostsForChannel(config, route.channelId)
      if (hosts.isEmpty()) {
        lastError = AppError.Content("未配置中转站节点地址")
        continue@routeLoop
      } else {
        val candidates = hostSelector.orderedCandidates(hosts, clock.nowMillis())
        var routeSuccessOnThisRoute = false
        for (host in candidates) {
          // Allows at most one retry on this host after compatAdapter accepts a 400 as
          // recoverable.
          var recovered400 = false
          attempt@ while (true) {
            // Flags are re-read on every pass, so a retry after a recorded 400 sends the adjusted
            // request.
            val flags = compatAdapter.getFlags(route)
            val adjusted = compatAdapter.applyFlags(
              request.copy(
                route.modelId,
                reasoningEffort = effectiveReasoningEffort,
              ),
              flags,
            )
            // A chunk idle timeout of 10_000 still gives a 30_000 ms read timeout, and only
            // BACKGROUND requests get a nonzero call timeout.
            val target = EndpointTarget(
              baseUrl = host,
              apiKey = key,
              modelId = route.modelId,
              connectTimeoutMs = timeouts.connectTimeoutMs,
              readTimeoutMs = maxOf(timeouts.chunkIdleTimeoutMs, 30_000L),
              callTimeoutMs =
                if (request.priority == RequestPriority.BACKGROUND) timeouts.backgroundTotalTimeoutMs else 0L,
              preferMaxCompletionTokens = flags.preferMaxCompletionTokens,
            )
            val attemptResult = runCatching {
              collectStreamWithWatchdog(
                target = target,
                request = adjusted,
                timeouts = timeouts,
                onEvent = emitter::emit,
              )
            }
            if (attemptResult.isSuccess) {
              hostSelector.reportSuccess(host)
              circuitBreaker.reportSuccess(route.id)
              routeSuccessOnThisRoute = true
              break@attempt
            }
            val error = attemptResult.exceptionOrNull()!!
            // Cancellation is rethrown without charging the host or route.
            if (error is CancellationException) {
              throw error
            }
            if (error is AppError.Cancelled) {
              throw error
            }
            // Once output reached the caller, switching host or route is no longer possible.
            if (emittedAnyDelta.element) {
              if (RelayHostSelector.isHostLevelFailure(error)) {
                hostSelector.reportFailure(host, clock.nowMillis())
              } else {
                reportRouteFailure(route.id, error, request.priority, timeouts)
              }
              throw error
            }
            // For example, a Content error whose message recordRecoverable400 accepts retries the
            // same host once, and a second such error falls through and is reported.
            if (!recovered400 && error is AppError.Content) {
              val msg = error.message ?: ""
              if (compatAdapter.recordRecoverable400(route, msg)) {
                recovered400 = true
                continue@attempt
              }
            }
            if (RelayHostSelector.isHostLevelFailure(error)) {
              hostSelector.reportFailure(host, clock.nowMillis())
            } else {
              reportRouteFailure(route.id, error, request.priority, timeouts)
            }
            lastError = error
            break@attempt
          }
          // Only host-level failures move on to the next host of this route.
          if (routeSuccessOnThisRoute || (lastError != null && !RelayHostSelector.isHostLevelFailure(lastError))) {
            break
          }
        }
        if (routeSuccessOnThisRoute) {
          // Ends the flow normally, and no further routes are tried.
          return@flow
        }
      }
    }
    val next = orderedRoutes.getOrNull(routeIndex + 1)
    if (next != null) {
      emit(
        StreamEvent.RouteSwitched(
          fromLabel = "${channelLabel(config, route.channelId)}/${route.modelId}",
          toLabel = "${channelLabel(config, next.channelId)}/${next.modelId}",
        )
      )
    }
  }
  // lastError is null only when no attempt recorded an error, as with an empty route list.
  throw lastError
    ?: AppError.Transient("所有备用模型通道均不可用，请稍后重试")
}
