/*
 * Describes one search hit. siteName and publishedAt default to null, and publishedAt is kept as a
 * plain string.
 */
package com.quatadex.agent.llm.search

data class WebSearchResultItem(
    val title: String,
    val url: String,
    val snippet: String,
    val siteName: String? = null,
    val publishedAt: String? = null,
)
