/*
 * Picks one search backend per call from the current config, after trimming and validating the
 * query; a supplied demo provider, when enabled, wins over the configured provider type.
 */
package com.quatadex.agent.llm.search

import com.quatadex.agent.core.common.AppError
import com.quatadex.agent.core.settings.WebSearchProviderType

/**
 * 按 [WebSearchConfigProvider.getConfig] 将搜索路由到当前选定的供应商（Tavily / Bocha / Grok）。
 * [demoProvider] 仅当非空且 [WebSearchConfig.useDemoModel] 为 true 时使用。
 */
class RoutingWebSearchProvider(
    private val configProvider: WebSearchConfigProvider,
    private val tavilyProvider: TavilyWebSearchProvider,
    private val bochaProvider: BochaWebSearchProvider,
    private val grokProvider: SuiXiangGrokWebSearchProvider,
    private val demoProvider: WebSearchProvider? = null,
) : WebSearchProvider {

    override suspend fun search(query: String, maxResults: Int): WebSearchResult {
        // A query of only whitespace, e.g. "  ", trims to empty and is rejected; every backend
        // receives the trimmed text.
        val q = query.trim()
        if (q.isEmpty()) {
            throw AppError.Content("搜索关键词 query 不能为空")
        }
        // Config is read on each search, so a settings change applies to the next call.
        val config = configProvider.getConfig()
        if (demoProvider != null && config.useDemoModel) {
            return demoProvider.search(q, maxResults)
        }
        // NONE throws rather than returning an empty result.
        return when (config.providerType) {
            WebSearchProviderType.NONE ->
                throw WebSearchDisabledException()
            WebSearchProviderType.TAVILY -> tavilyProvider.search(q, config.searchApiKey, maxResults)
            WebSearchProviderType.BOCHA -> bochaProvider.search(q, config.searchApiKey, maxResults)
            WebSearchProviderType.SUIXIANG_GROK ->
                grokProvider.search(q, config, maxResults)
        }
    }
}
