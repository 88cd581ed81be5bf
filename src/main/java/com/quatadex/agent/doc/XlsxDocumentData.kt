/*
 * Renders parsed workbook sheets as one TSV-style text, with a heading per sheet, tab-joined rows,
 * and notes for empty or row-truncated sheets.
 */
package com.quatadex.agent.doc

data class XlsxDocumentData(
    val sheets: List<XlsxSheetData>,
) {
    fun toTsv(): String {
        if (sheets.isEmpty()) {
            return ""
        }
        return buildString {
            sheets.forEachIndexed { index, sheet ->
                if (index > 0) {
                    append('\n')
                }
                append("## 工作表：${sheet.name}")
                append('\n')
                if (sheet.rows.isEmpty()) {
                    append("[空表]\n")
                } else {
                    sheet.rows.forEach { row ->
                        append(row.joinToString("\t") { cell ->
                            sanitizeCellForTsv(cell)
                        })
                        append('\n')
                    }
                }
                if (sheet.truncatedByRowLimit) {
                    append("[提示：当前工作表超过单表行数上限，后续行已截断]\n")
                }
            }
        }.trim()
    }

    /**
     * CRLF is replaced first so it becomes one space rather than two, because a tab or line break
     * left in a cell would split columns or rows.
     */
    private fun sanitizeCellForTsv(value: String): String {
        return value
            .replace("\r\n", " ")
            .replace('\n', ' ')
            .replace('\r', ' ')
            .replace('\t', ' ')
            .trim()
    }
}
