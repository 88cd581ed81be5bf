/*
 * Pairs a row's index with its height for page planning.
 */
package com.quatadex.agent.quote

data class PdfPlannedRow(
    val rowIndex: Int,
    val heightPt: Float
)
