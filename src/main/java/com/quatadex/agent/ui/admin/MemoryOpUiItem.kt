/*
 * UI row for one logged memory operation, with its batch and undo state.
 */
package com.quatadex.agent.ui.admin

data class MemoryOpUiItem(
    val id: Long,
    val batchId: String,
    val actor: String,
    val action: String,
    val targetTable: String,
    val targetId: String,
    val summary: String,
    val reason: String,
    val timeLabel: String,
    val createdAt: Long,
    val undoneAt: Long?,
    val batchActiveCount: Int
) {
    /**
     * Derived from undoneAt, so any non-null timestamp counts as undone.
     */
    val isUndone: Boolean
        get() = undoneAt != null
}
