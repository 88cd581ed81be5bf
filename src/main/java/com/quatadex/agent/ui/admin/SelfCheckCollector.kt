/*
 * Stores each non-null relay self-check report as latestRelayReport. A null emission is skipped,
 * so the previous report stays shown.
 */
package com.quatadex.agent.ui.admin

import com.quatadex.agent.llm.RelaySelfCheckReport

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

internal class SelfCheckCollector(
    private val viewModel: AdminViewModel,
) : FlowCollector<RelaySelfCheckReport?> {
    override suspend fun emit(value: RelaySelfCheckReport?) {
        if (value != null) viewModel._uiState.update { it.copy(latestRelayReport = value) }
    }
}
