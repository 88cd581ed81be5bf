package com.quatadex.agent.llm.search

import com.quatadex.agent.core.settings.RelayRoutingConfig
import com.quatadex.agent.core.settings.WebSearchProviderType

/**
 * 联网搜索运行配置。
 */
data class WebSearchConfig(
    val providerType: WebSearchProviderType = WebSearchProviderType.SUIXIANG_GROK,
    val relayHosts: List<String> = RelayRoutingConfig.DEFAULT_DOMESTIC_HOSTS,
    val grokApiKey: String = "",
    val searchApiKey: String = "",
    val timeoutMs: Long = 15_000L,
    val useDemoModel: Boolean = false,
)
