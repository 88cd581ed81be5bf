/*
 * Content error raised when admin settings have web search turned off.
 */
package com.quatadex.agent.llm.search

import com.quatadex.agent.core.common.AppError

class WebSearchDisabledException(
    message: String = "管理员设置当前已关闭联网搜索（WebSearchProvider=NONE）",
) : AppError.Content(message)
