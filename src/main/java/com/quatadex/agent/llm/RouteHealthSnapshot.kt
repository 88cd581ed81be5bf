package com.quatadex.agent.llm

/**
 * 路由的静态健康快照。
 */
data class RouteHealthSnapshot(
    val routeId: String,
    val state: CircuitState = CircuitState.CLOSED,
    val consecutiveFailures: Int = 0,
    val openUntilMillis: Long = 0L,
    val lastError: String = "",
)
