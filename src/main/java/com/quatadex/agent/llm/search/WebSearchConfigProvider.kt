/*
 * Supplies the web search configuration, and getConfig may throw AppError.Auth.
 */
package com.quatadex.agent.llm.search

import com.quatadex.agent.core.common.AppError

/**
 * 提供联网搜索运行配置。
 */
interface WebSearchConfigProvider {
    @Throws(AppError.Auth::class)
    suspend fun getConfig(): WebSearchConfig
}
