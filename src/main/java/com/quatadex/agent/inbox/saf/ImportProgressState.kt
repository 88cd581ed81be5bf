/*
 * Holds a snapshot of one import run's counters, rejected items and optional error; the defaults
 * describe an idle run.
 */
package com.quatadex.agent.inbox.saf

data class ImportProgressState(
    val isImporting: Boolean = false,
    val totalCount: Int = 0,
    val processedCount: Int = 0,
    val enqueuedCount: Int = 0,
    val duplicateSkippedCount: Int = 0,
    val rejectedItems: List<RejectedImportItem> = emptyList(),
    val errorMessage: String? = null,
)
