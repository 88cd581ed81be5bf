package com.quatadex.agent.doc

/**
 * Pure-Kotlin PDF text/vision fallback policy.
 *
 * A page is flagged for the vision path only when its extracted text is nearly empty,
 * i.e. it has fewer than [MIN_TEXT_CHARS_PER_PAGE] non-whitespace characters.
 */
object PdfTextPolicy {
    /**
     * Minimum non-blank character count for a page to be considered selectable text.
     */
    const val MIN_TEXT_CHARS_PER_PAGE = 20

    /** Normalizes line endings, trims trailing whitespace of each line and trims the whole text. */
    fun normalizePageText(raw: String): String {
        // Only trailing whitespace is trimmed per line; leading indentation is kept.
        val lines = raw
            .replace("\r\n", "\n")
            .lines()
            .map { it.trimEnd() }
        // The final trim drops leading and trailing blank lines, e.g. "  a  \r\n\r\n" becomes "
        // a" before trim and "a" after.
        return lines.joinToString("\n").trim()
    }

    /**
     * True when the page should use the vision path, i.e. its selectable text is near-empty.
     */
    fun needsVisionFallback(normalizedText: String): Boolean =
        normalizedText.count { !it.isWhitespace() } < MIN_TEXT_CHARS_PER_PAGE
}
