/*
 * Keeps a circuit state for each chat model route (closed, open or half-open) and uses it to order
 * routes for attempts. Callers get the try order from orderedRoutes, then report each outcome
 * through reportSuccess or reportFailure. Every method changes the shared records map only while
 * holding one lock, and on a change it publishes a fresh immutable snapshot map to
 * healthSnapshots. An open route is skipped until its cooldown ends, then let through as a
 * half-open probe. A success resets the route to closed, while a failure in half-open reopens it
 * at once.
 */
package com.quatadex.agent.llm

import com.quatadex.agent.core.common.Clock
import com.quatadex.agent.core.common.SystemWallClock
import com.quatadex.agent.core.settings.ChatModelRoute
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class RelayCircuitBreaker(
    private val clock: Clock = SystemWallClock,
    private val transientFailureThreshold: Int = 2,
    private val transientCooldownMs: Long = 90_000L,
    private val hardCooldownMs: Long = 5 * 60_000L,
) {
    private val lock = Any()
    /**
     * Keyed by route id, and touched only under lock; a route with no entry counts as closed.
     */
    private val records = linkedMapOf<String, MutableRecord>()

    private val _healthSnapshots = MutableStateFlow<Map<String, RouteHealthSnapshot>>(emptyMap())
    val healthSnapshots: StateFlow<Map<String, RouteHealthSnapshot>> = _healthSnapshots.asStateFlow()

    fun orderedRoutes(
        routes: List<ChatModelRoute>,
        nowMillis: Long = clock.nowMillis(),
        allowHalfOpenProbe: Boolean = true,
    ): List<ChatModelRoute> {
        if (routes.isEmpty()) return emptyList()

        synchronized(lock) {
            val ready = mutableListOf<ChatModelRoute>()
            val deferred = mutableListOf<Pair<ChatModelRoute, Long>>()
            var stateChanged = false

            routes.forEach { route ->
                val record = records[route.id]
                // The deadline is inclusive: with openUntilMillis 1000 and nowMillis 1000 the open
                // window counts as expired.
                val openExpired = record?.state == CircuitState.OPEN && nowMillis >= record.openUntilMillis
                val halfOpen = record?.state == CircuitState.HALF_OPEN

                // Only move a route to half-open when probing is allowed; otherwise it is deferred.
                if (record != null && record.state != CircuitState.CLOSED) {
                    if (openExpired && allowHalfOpenProbe) {
                        record.state = CircuitState.HALF_OPEN
                        stateChanged = true
                        ready += route
                    } else if (halfOpen && allowHalfOpenProbe) {
                        ready += route
                    } else {
                        // When allowHalfOpenProbe is false, both expired open routes and half-open
                        // routes land here, each with its reopening time kept for the fallback
                        // sort.
                        deferred += route to record.openUntilMillis
                    }
                } else {
                    ready += route
                }
            }

            // Publishing only on a real state change keeps read-only ordering calls from emitting
            // a new map.
            if (stateChanged) {
                publishLocked(nowMillis)
            }

            // 没有可用路由时，按冷却结束时间返回冷却中的路由，避免"全部冷却导致无路可走"
            return if (ready.isEmpty()) {
                // Example: A open until 5000 and B open until 3000, with nothing ready, gives [B,
                // A] instead of an empty list.
                deferred.sortedBy { it.second }.map { it.first }
            } else {
                ready
            }
        }
    }

    fun reportSuccess(routeId: String) {
        synchronized(lock) {
            // A fresh record clears the failure count, the last error and any open state in one
            // step.
            records[routeId] = MutableRecord()
            publishLocked(clock.nowMillis())
        }
    }

    /**
     * [transientThresholdOverride] / [transientCooldownMsOverride] / [hardCooldownMsOverride]：
     * 按次覆盖熔断阈值与冷却时长；不传则用构造时的值。
     */
    fun reportFailure(
        routeId: String,
        isHardError: Boolean,
        reason: String = "",
        nowMillis: Long = clock.nowMillis(),
        transientThresholdOverride: Int? = null,
        transientCooldownMsOverride: Long? = null,
        hardCooldownMsOverride: Long? = null,
    ) {
        // Overrides are clamped: a threshold of 0 becomes 1, so the first transient failure opens
        // the circuit, and each cooldown is at least 1000 ms.
        val threshold = (transientThresholdOverride ?: transientFailureThreshold).coerceAtLeast(1)
        val transientCooldown = (transientCooldownMsOverride ?: transientCooldownMs).coerceAtLeast(1_000L)
        val hardCooldown = (hardCooldownMsOverride ?: hardCooldownMs).coerceAtLeast(1_000L)
        synchronized(lock) {
            val record = records.getOrPut(routeId) { MutableRecord() }
            // The count is not reset when the circuit opens; only reportSuccess clears it.
            record.consecutiveFailures++
            record.lastError = reason.take(120)

            if (isHardError) {
                record.state = CircuitState.OPEN
                record.openUntilMillis = nowMillis + hardCooldown
            } else if (record.state == CircuitState.HALF_OPEN || record.consecutiveFailures >= threshold) {
                record.state = CircuitState.OPEN
                record.openUntilMillis = nowMillis + transientCooldown
            }
            publishLocked(nowMillis)
        }
    }

    fun resetAll() {
        synchronized(lock) {
            records.clear()
            // Sets the empty map directly, which matches what publishLocked would give for no
            // records.
            _healthSnapshots.value = emptyMap()
        }
    }

    /**
     * Must run with lock held; it copies each record into a snapshot so subscribers never hold the
     * mutable records.
     */
    private fun publishLocked(nowMillis: Long) {
        _healthSnapshots.value = records.mapValues { (routeId, record) ->
            record.toSnapshot(routeId, nowMillis)
        }
    }

    private class MutableRecord(
        var state: CircuitState = CircuitState.CLOSED,
        var consecutiveFailures: Int = 0,
        var openUntilMillis: Long = 0L,
        var lastError: String = "",
    ) {
        fun toSnapshot(routeId: String, nowMillis: Long): RouteHealthSnapshot {
            // An open record whose deadline has passed is shown as half-open, with openUntilMillis
            // 0, even before orderedRoutes promotes it.
            val effectiveState = if (state == CircuitState.OPEN && nowMillis >= openUntilMillis) {
                CircuitState.HALF_OPEN
            } else {
                state
            }
            return RouteHealthSnapshot(
                routeId = routeId,
                state = effectiveState,
                consecutiveFailures = consecutiveFailures,
                openUntilMillis = if (effectiveState == CircuitState.OPEN) openUntilMillis else 0L,
                lastError = lastError,
            )
        }
    }
}
