/*
 * Pairs a total count with a PDF count as one immutable value, compared field by field.
 */
package com.quatadex.agent.ui.inbox

data class LargeBatchConfirmationState(
    val totalCount: Int,
    val pdfCount: Int,
)
