/*
 * Streams today's budget usage into admin state through TodayUsageCollector.
 */
package com.quatadex.agent.ui.admin

internal suspend fun com.quatadex.agent.ui.admin.AdminInboxOpsDataSource.collectTodayUsage(
    viewModel: AdminViewModel,
) {
    observeTodayUsage().collect(TodayUsageCollector(viewModel))
}
