/*
 * Groups memory operation rows under one shared date label for display.
 */
package com.quatadex.agent.ui.admin

data class MemoryOpDayGroup(
    val dateLabel: String,
    val ops: List<MemoryOpUiItem>
)
