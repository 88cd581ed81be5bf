/*
 * Holds one web search's outcome: the query, the provider and its label, the result items and an
 * optional summary.
 */
package com.quatadex.agent.llm.search

import com.quatadex.agent.core.settings.WebSearchProviderType

data class WebSearchResult(
    val query: String,
    val provider: WebSearchProviderType,
    val providerLabel: String,
    val items: List<WebSearchResultItem>,
    val answerSummary: String? = null,
)
