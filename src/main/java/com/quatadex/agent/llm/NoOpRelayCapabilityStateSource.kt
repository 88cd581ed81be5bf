/*
 * Stands in as a relay capability source with no data: latestReport holds null, since nothing in
 * this object ever assigns emptyState.
 */
package com.quatadex.agent.llm

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

object NoOpRelayCapabilityStateSource : RelayCapabilityStateSource {
    private val emptyState = MutableStateFlow<RelaySelfCheckReport?>(null)
    override val latestReport: StateFlow<RelaySelfCheckReport?> = emptyState.asStateFlow()

    /**
     * Each call builds a fresh empty report with timestamp zero. The report is not pushed into
     * latestReport.
     */
    override suspend fun runSelfCheck(): RelaySelfCheckReport {
        return RelaySelfCheckReport(
            checkedAtEpochMillis = 0L,
            modelId = "",
            relayHost = "",
            items = emptyList(),
        )
    }
}
