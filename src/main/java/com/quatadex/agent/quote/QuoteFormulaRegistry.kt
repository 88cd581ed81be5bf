/*
 * Looks up a built-in QuoteFormula by version string, and throws AppError.Content listing the
 * supported keys when the key matches none.
 */
package com.quatadex.agent.quote

import com.quatadex.agent.core.common.AppError

/**
 * 公式版本注册表。
 */
object QuoteFormulaRegistry {

    private val builtins: Map<String, QuoteFormula> = mapOf(
        "v0_default" to QuoteFormula.V0_DEFAULT,
    )

    /**
     * 解析版本字符串到对应公式实现。`null` / 空 走默认 `v0_default`，未知版本抛 [AppError.Content]。
     */
    fun resolve(version: String?): QuoteFormula {
        // Whitespace such as "  " trims to empty, so it resolves like null.
        val key = version?.trim().orEmpty().ifEmpty { "v0_default" }
        return builtins[key] ?: throw AppError.Content(
            "不支持的报价公式版本：$key（当前支持：${builtins.keys.joinToString(", ")}）",
        )
    }
}
