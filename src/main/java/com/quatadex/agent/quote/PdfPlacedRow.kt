/*
 * A row's source index, top y and effective height of at least 22 pt.
 */
package com.quatadex.agent.quote

data class PdfPlacedRow(
    val rowIndex: Int,
    val topY: Float,
    val heightPt: Float,
)
