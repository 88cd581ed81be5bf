/*
 * The result of preparing an import: either items that are ready, or items held until a large
 * batch, with its PDF count, is confirmed.
 */
package com.quatadex.agent.inbox.saf

sealed interface ImportPrepareResult {
    data class Ready(val items: List<LocalSourceItem>) : ImportPrepareResult

    data class NeedsLargeBatchConfirmation(
        val items: List<LocalSourceItem>,
        val totalCount: Int,
        val pdfCount: Int,
    ) : ImportPrepareResult
}
