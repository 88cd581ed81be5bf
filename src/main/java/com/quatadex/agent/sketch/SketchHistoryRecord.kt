/*
 * Holds one sketch history entry as a kotlinx-serializable data class, and every property has a
 * default, so decoding input that lacks a field still succeeds.
 */
package com.quatadex.agent.sketch

import kotlinx.serialization.Serializable

/**
 * Optional paths and client details default to null when absent, and createdAtMillis defaults to
 * 0.
 */
@Serializable
data class SketchHistoryRecord(
    val id: String = "",
    val title: String = "",
    val userPrompt: String = "",
    val builtPrompt: String = "",
    val resultFilePath: String = "",
    val archiveFilePath: String? = null,
    val sourceImagePath: String? = null,
    val clientId: Long? = null,
    val clientName: String? = null,
    val isEditMode: Boolean = false,
    val createdAtMillis: Long = 0,
)
