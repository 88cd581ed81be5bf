/*
 * Identifies a previewable PDF by path and file name, with its page count.
 */
package com.quatadex.agent.ui.components

data class QuotePdfPreviewState(
    val filePath: String,
    val fileName: String,
    val pageCount: Int,
)
