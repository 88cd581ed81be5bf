/*
 * Runs a long-poll loop against iLinkApi until the session expires, becomes unbound, or the
 * calling coroutine is cancelled. Each pass takes a fresh lease from stateRepository, races one
 * poll against a change of that lease's generation, and passes any response to batchProcessor to
 * commit. Failures raise a counter that picks the backoff delay, and every state change is
 * reported through the status callback. Demo sessions skip the network and commit an empty batch
 * on a fixed delay instead.
 */
package com.quatadex.agent.inbox.ilink

import com.quatadex.agent.core.common.AppError
import com.quatadex.agent.core.common.Clock
import com.quatadex.agent.core.common.SystemWallClock
import com.quatadex.agent.inbox.SourceStatus
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.isActive
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.emptyFlow
import kotlinx.coroutines.flow.firstOrNull
import kotlinx.coroutines.selects.select
import java.util.concurrent.CancellationException
import kotlin.coroutines.coroutineContext
import kotlin.jvm.internal.Ref

/**
 * isDemoSession defaults to always false, so the demo branch runs only when a caller supplies a
 * check; delayWithWake can be swapped out so tests control waiting.
 */
class ILinkPollRunner(
    internal val iLinkApi: ILinkApi,
    internal val stateRepository: ILinkStateRepository,
    private val batchProcessor: ILinkBatchProcessor,
    private val clock: Clock = SystemWallClock,
    private val pollTimeoutMs: Long = DEFAULT_POLL_TIMEOUT_MS,
    private val demoPollDelayMs: Long = 30_000L,
    private val isDemoSession: suspend (String) -> Boolean = { false },
    private val onDemoPollTick: (suspend (getUpdatesBuf: String, observedAtMillis: Long) -> Unit)? = null,
    private val delayWithWake: suspend (Long, Flow<Unit>) -> Unit = Companion::defaultWakeableDelay,
) {
    // Returns why polling stopped; onSessionExpired receives the same notification text that is
    // placed in the Expired status.
    suspend fun run(
        wakeSignals: Flow<Unit> = emptyFlow(),
        onStatusChanged: (SourceStatus) -> Unit = {},
        onSessionExpired: suspend (message: String) -> Unit = {},
    ): PollStopReason {
        // Counts consecutive failed passes; it resets only on a committed Success, so one error
        // keeps later passes from reporting Running until a commit works.
        var failures = 0
        // A mutable box handed to the poll block, so a server-suggested timeout written after one
        // response applies to every later poll in this run.
        val longPollTimeoutMs = Ref.LongRef().apply { element = pollTimeoutMs }
        while (coroutineContext.isActive) {
            // The lease is read again on every pass, so a rebinding made elsewhere takes effect on
            // the next iteration.
            val lease = stateRepository.pollLease()
            val state = lease.state
            val token = lease.token
            if (state.sessionState == "expired") {
                onStatusChanged(SourceStatus.Expired(message = STALE_TOKEN_NOTIFICATION_TEXT))
                onSessionExpired(STALE_TOKEN_NOTIFICATION_TEXT)
                return PollStopReason.EXPIRED_STALE_TOKEN
            }
            // An expired session is checked before this, so an expired lease with a blank token
            // still reports Expired rather than Idle.
            if (token.isNullOrBlank() || state.sessionState == "unbound") {
                onStatusChanged(SourceStatus.Idle)
                return PollStopReason.UNBOUND
            }
            if (failures == 0) {
                onStatusChanged(SourceStatus.Running)
            }

            // The demo path builds an empty response carrying the current buffer and lease
            // generation, so the batch processor still commits a poll without any network call;
            // its result is ignored.
            if (isDemoSession(token)) {
                val observedAt = clock.nowMillis()
                batchProcessor.processPollBatch(
                    response = ILinkGetUpdatesResponse(
                        ret = 0,
                        msgs = emptyList(),
                        getUpdatesBuf = state.getUpdatesBuf,
                        bindingGeneration = lease.generation,
                    ),
                    nowMillis = observedAt,
                )
                onDemoPollTick?.invoke(state.getUpdatesBuf, observedAt)
                onStatusChanged(SourceStatus.Running)
                delayWithWake(demoPollDelayMs, wakeSignals)
                continue
            }

            // Stays zero on success, null or timeout, so those passes loop again at once without
            // waiting.
            var backoffMs = 0L
            try {
                // Races the long poll against a lease rebound; a rebound yields no response.
                val response: ILinkGetUpdatesResponse? = coroutineScope {
                    val polling = async(block = pollUpdates(token, state, longPollTimeoutMs))
                    val rebound = async(block = awaitGenerationChange(lease))
                    try {
                        select<ILinkGetUpdatesResponse?> {
                            polling.onAwait { r -> withLeaseGeneration(r, lease) }
                            rebound.onAwait { null }
                        }
                    } finally {
                        // Whichever branch lost the select is cancelled here, so a finished poll
                        // does not leave the generation watcher running, and the reverse.
                        polling.cancel()
                        rebound.cancel()
                    }
                }

                // A rebound or a client-side timeout is not a failure: failures and backoff are
                // left untouched.
                if (response == null || response.isClientTimeout) {
                    continue
                }
                // Example: a server value of 200000 clamps to 115000 and becomes 120000; a value
                // of 1000 clamps to 5000 and becomes 10000.
                response.longPollingTimeoutMs?.let { timeout ->
                    val clamped = timeout.coerceIn(5_000L, 115_000L)
                    longPollTimeoutMs.element = clamped + 5_000L
                }
                if (response.isStaleToken) {
                    // When this returns false, the loop does not stop but goes back to take a
                    // fresh lease.
                    if (stateRepository.markSessionExpired(lease.generation)) {
                        onStatusChanged(SourceStatus.Expired(message = STALE_TOKEN_NOTIFICATION_TEXT))
                        onSessionExpired(STALE_TOKEN_NOTIFICATION_TEXT)
                        return PollStopReason.EXPIRED_STALE_TOKEN
                    }
                    continue
                }
                val observedAt = clock.nowMillis()
                when (val result = batchProcessor.processPollBatch(response, observedAt)) {
                    is ILinkPollCommitResult.Success -> {
                        onStatusChanged(SourceStatus.Running)
                        failures = 0
                    }

                    is ILinkPollCommitResult.SessionExpired -> {
                        onStatusChanged(SourceStatus.Expired(message = STALE_TOKEN_NOTIFICATION_TEXT))
                        onSessionExpired(STALE_TOKEN_NOTIFICATION_TEXT)
                        return PollStopReason.EXPIRED_STALE_TOKEN
                    }

                    is ILinkPollCommitResult.ApiError -> {
                        failures += 1
                        // With failures at 1, 2, 3 and so on, the delay comes from
                        // ILinkPollBackoff for that count.
                        backoffMs = ILinkPollBackoff.nextDelayMs(failures)
                        onStatusChanged(
                            SourceStatus.Error(
                                message = "iLink 同步错误 ret=${result.ret} err=${result.errcode}: ${result.errmsg.orEmpty()}",
                            ),
                        )
                    }
                }
            } catch (error: CancellationException) {
                // Cancellation is rethrown before the generic Throwable handler, so it ends the
                // loop instead of being counted as a network failure.
                throw error
            } catch (error: ILinkStaleTokenException) {
                if (stateRepository.markSessionExpired(lease.generation)) {
                    onStatusChanged(SourceStatus.Expired(message = STALE_TOKEN_NOTIFICATION_TEXT))
                    onSessionExpired(STALE_TOKEN_NOTIFICATION_TEXT)
                    return PollStopReason.EXPIRED_STALE_TOKEN
                }
                continue
            } catch (error: AppError.Auth) {
                if (stateRepository.markSessionExpired(lease.generation)) {
                    onStatusChanged(SourceStatus.Expired(message = STALE_TOKEN_NOTIFICATION_TEXT))
                    onSessionExpired(STALE_TOKEN_NOTIFICATION_TEXT)
                    return PollStopReason.EXPIRED_STALE_TOKEN
                }
                continue
            } catch (error: Throwable) {
                // Any other error is treated like an API error: counted, backed off, and shown
                // with its message or a fallback text.
                failures += 1
                backoffMs = ILinkPollBackoff.nextDelayMs(failures)
                onStatusChanged(SourceStatus.Error(error.message ?: "网络异常，等待重连"))
            }
            // Backoff can be cut short by a wake signal, since delayWithWake also watches
            // wakeSignals.
            if (backoffMs > 0L) {
                delayWithWake(backoffMs, wakeSignals)
            }
        }
        // Reached only when the coroutine is no longer active at the loop check.
        return PollStopReason.CANCELLED
    }

    companion object {
        const val DEFAULT_POLL_TIMEOUT_MS = 40_000L
        const val STALE_TOKEN_NOTIFICATION_TEXT: String = "微信连接已过期，点此重新扫码"

        suspend fun defaultWakeableDelay(
            delayMs: Long,
            wakeSignals: Flow<Unit>,
        ) {
            // Waits until the first wake signal arrives, the flow completes, or delayMs passes,
            // whichever comes first; the timeout result is discarded.
            if (delayMs <= 0L) return
            withTimeoutOrNull(delayMs) {
                wakeSignals.firstOrNull()
            }
        }
    }
}
