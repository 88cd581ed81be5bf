/*
 * One sheet's name, its cell text by row, and a row-limit truncation flag.
 */
package com.quatadex.agent.doc

data class XlsxSheetData(
    val name: String,
    val rows: List<List<String>>,
    val truncatedByRowLimit: Boolean = false,
)
