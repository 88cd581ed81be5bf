package com.quatadex.agent.llm.search

/**
 * Web 搜索能力抽象，供工具编排与各 Provider 实现复用。
 */
interface WebSearchProvider {
    /**
     * Callers that omit maxResults get 5, the same default TavilyWebSearchProvider.search uses.
     */
    suspend fun search(query: String, maxResults: Int = DEFAULT_MAX_RESULTS): WebSearchResult

    companion object {
        const val DEFAULT_MAX_RESULTS = 5
    }
}
