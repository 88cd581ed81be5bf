package com.quatadex.agent.quote

import com.quatadex.agent.core.common.AppError

/**
 * 报价单发送后，把确认后的总额写回客户的 quoted_total 事实，并留一条 operation 作为旧值审计。
 */
interface QuotedTotalFactUpdater {

    /**
     * 把 [totalDecimal]（元）写入客户 [clientId] 的 quoted_total 事实。无旧事实时新建，
     * 有旧事实时按版本校验更新；每次都会留一条审计记录。
     */
    @Throws(AppError.Transient::class)
    suspend fun recordQuotedTotal(clientId: Long, quoteId: Long, totalDecimal: String, nowMillis: Long)
}
