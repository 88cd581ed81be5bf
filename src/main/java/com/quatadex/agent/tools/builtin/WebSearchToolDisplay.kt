package com.quatadex.agent.tools.builtin

import com.quatadex.agent.llm.search.WebSearchResultItem
import com.quatadex.agent.tools.ToolDisplay

/** 工具调用结果中携带的结构化展示载荷。 */
data class WebSearchToolDisplay(
    val query: String,
    val providerLabel: String,
    val items: List<WebSearchResultItem>,
) : ToolDisplay
