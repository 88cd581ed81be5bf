/*
 * Immutable row model that carries one memory item's fields for the admin memory list.
 */
package com.quatadex.agent.ui.admin

data class MemoryItemUi(
    val id: Long,
    val version: Long,
    val level: Int,
    val kind: String,
    val content: String,
    val confidence: String,
    val status: String,
    val pinned: Boolean,
    val sourceRef: String?,
    val updatedAt: Long
)
