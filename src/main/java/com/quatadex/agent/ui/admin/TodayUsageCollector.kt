/*
 * Copies each usage snapshot's vision image and token counts into the today fields of admin state.
 * It overwrites rather than accumulates, so the state always shows exactly the latest snapshot.
 */
package com.quatadex.agent.ui.admin

import com.quatadex.agent.inbox.Stage2BudgetUsage

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

internal class TodayUsageCollector(
    private val viewModel: AdminViewModel,
) : FlowCollector<Stage2BudgetUsage> {
    override suspend fun emit(usage: Stage2BudgetUsage) {
        viewModel._uiState.update {
            it.copy(
                stage2VisionImagesUsedToday = usage.visionImagesUsed,
                stage2TokensUsedToday = usage.tokensUsed,
            )
        }
    }
}
