/*
 * Serializable web search provider choices, including NONE, each with a displayName label.
 */
package com.quatadex.agent.core.settings

import kotlinx.serialization.Serializable

@Serializable
enum class WebSearchProviderType(val displayName: String) {
    SUIXIANG_GROK("随想 Grok 联网"),
    BOCHA("博查"),
    TAVILY("Tavily"),
    NONE("关闭联网搜索");
}
