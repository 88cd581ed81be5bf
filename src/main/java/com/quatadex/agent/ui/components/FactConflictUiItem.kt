/*
 * Display data for one fact conflict: an optional existing value beside a proposed one.
 */
package com.quatadex.agent.ui.components

data class FactConflictUiItem(
    val id: Long,
    val factKey: String,
    val factLabel: String,
    val existingValueText: String?,
    val proposedValueText: String,
    val sourceRef: String? = null,
    val createdAt: Long = 0L,
)
