/*
 * One search match: file path and title, chunk ordinal and snippet.
 */
package com.quatadex.agent.kb

data class KbSearchHit(
    val relativePath: String,
    val title: String,
    val chunkOrd: Int,
    val snippet: String,
)
