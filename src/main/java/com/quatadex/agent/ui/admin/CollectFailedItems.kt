/*
 * Streams all inbox item lists into admin state through FailedItemsCollector.
 */
package com.quatadex.agent.ui.admin

internal suspend fun com.quatadex.agent.ui.admin.AdminInboxOpsDataSource.collectFailedItems(
    viewModel: AdminViewModel,
) {
    observeAllItems().collect(FailedItemsCollector(viewModel))
}
