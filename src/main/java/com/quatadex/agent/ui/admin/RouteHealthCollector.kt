/*
 * Replaces routeHealthMap wholesale on every emission, so a route missing from a new map
 * disappears from the state.
 */
package com.quatadex.agent.ui.admin

import com.quatadex.agent.llm.RouteHealthSnapshot

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

internal class RouteHealthCollector(
    private val viewModel: AdminViewModel,
) : FlowCollector<Map<String, RouteHealthSnapshot>> {
    override suspend fun emit(routeHealth: Map<String, RouteHealthSnapshot>) {
        viewModel._uiState.update { it.copy(routeHealthMap = routeHealth) }
    }
}
