/*
 * Trims tool output so its estimated token count fits a model budget. Text already within budget
 * is returned unchanged. Otherwise a binary search finds the longest prefix that still fits with
 * the truncation notice appended, or without the notice when the budget cannot hold even the
 * notice.
 */
package com.quatadex.agent.tools

import com.quatadex.agent.llm.TokenEstimator

object ToolResultTruncator {
    const val DEFAULT_MAX_MODEL_TOKENS = 4000

    private const val TRUNCATION_SUFFIX = "\n...[结果过长已截断至 4K token 以内，完整结果已保存]"

    fun truncateForModel(
        text: String,
        maxTokens: Int = DEFAULT_MAX_MODEL_TOKENS,
    ): String {
        // An empty text or a zero or negative budget yields an empty string, not a truncated one.
        if (text.isEmpty() || maxTokens <= 0) return ""
        if (TokenEstimator.estimateText(text) <= maxTokens) return text

        val suffixTokens = TokenEstimator.estimateText(TRUNCATION_SUFFIX)
        // If the notice alone uses the whole budget, the cut is made without it so the result can
        // still fit.
        if (maxTokens <= suffixTokens) {
            return binarySearchPrefix(text, maxTokens, "")
        }

        return binarySearchPrefix(text, maxTokens, TRUNCATION_SUFFIX)
    }

    private fun binarySearchPrefix(text: String, budget: Int, suffix: String): String {
        var lo = 0
        var hi = text.length
        var best = 0

        // The search treats the estimate as non-decreasing with prefix length, and best keeps the
        // last cut that fit. If no prefix fits, the result is the suffix alone.
        while (lo <= hi) {
            val mid = (lo + hi) ushr 1
            val boundary = adjustSurrogateBoundary(text, mid)
            val candidate = text.substring(0, boundary) + suffix
            if (TokenEstimator.estimateText(candidate) <= budget) {
                best = boundary
                lo = mid + 1
            } else {
                hi = mid - 1
            }
        }

        return text.substring(0, best) + suffix
    }

    // Moves the cut point back so a surrogate pair is never split.
    private fun adjustSurrogateBoundary(text: String, index: Int): Int {
        if (index <= 0 || index >= text.length) return index.coerceIn(0, text.length)
        return if (text[index].isLowSurrogate() && text[index - 1].isHighSurrogate()) {
            index - 1
        } else {
            index
        }
    }
}
