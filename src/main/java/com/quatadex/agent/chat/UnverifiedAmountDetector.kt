/*
 * Decides whether an assistant reply should carry an unverified badge: the reply text is scanned
 * for total-amount wording, and the badge is suppressed when the turn had a quote_calculate call
 * whose output decodes through QuoteToolResultCodec. Turn success can be judged from (toolName,
 * content) pairs or from stored messages, where assistant tool calls are matched to their tool
 * results by call id.
 */
package com.quatadex.agent.chat

import com.quatadex.agent.data.db.entity.MessageEntity
import com.quatadex.agent.tools.builtin.QuoteToolResultCodec

/**
 * 检测助手回复是否出现「合计/总计/总价/总额/小计/总共/一共」等汇总金额表述，
 * 用于对未经 quote_calculate 确认的金额显示「未校验」标记。
 */
object UnverifiedAmountDetector {

    // 匹配「合计/总计/总价/总额/小计/总共/一共/共计/总预算/算下来」等词后紧跟金额数字的表述；排除面积/子项金额（㎡、m²、平米、天、人、个、项、条、套、块）；
    // 已带 ¥/元/万元/万/w/W/人民币 单位时也匹配
    private val TOTAL_AMOUNT_REGEX = Regex(
        """(?:合计|总计|总价|总额|小计|总共|一共|共计|总预算|预算总计|总费用|工程总价|报价共|算下来)[\s：:约大概为是]*(?:(?:[¥￥]|人民币)\s*)?(?>\d[\d,]*(?:\.\d+)?\s*(?:万元|万|元|块|w|W)?(?:\s*人民币)?)(?![\s/]*[㎡m平米天人个项条套块])"""
    )

    // 补充：同一句里「¥数字」之后 12 字以内出现「合计/总计/总价/总额/小计/一共/共计」时也判定为总金额表述
    private val CURRENCY_FOLLOWED_BY_TOTAL_HINT_REGEX = Regex(
        """[¥￥]\s*\d[\d,]*(?:\.\d+)?(?:\s*(?:万元|万|元|块))?(?:[^\n。；;]{0,12})(?:合计|总计|总价|总额|小计|一共|共计)"""
    )

    /**
     * 回复正文是否包含「合计/总计/总价/总额/小计/总共/一共」等汇总金额表述。
     * 用于区分“确实报了总价但未校验”与“仅文字描述/分项金额”。
     */
    fun containsTotalOrSumAmount(replyText: String): Boolean {
        if (replyText.isBlank()) return false
        // Markdown markers are stripped first so bold or code-formatted keywords still sit right
        // next to their amounts, e.g. "**合计**：¥12,000" becomes "合计：¥12,000" and then matches the
        // first pattern.
        val cleaned = replyText
            .replace("**", "").replace("*", "").replace("__", "").replace("_", "").replace("`", "")
        if (TOTAL_AMOUNT_REGEX.containsMatchIn(cleaned)) return true
        return CURRENCY_FOLLOWED_BY_TOTAL_HINT_REGEX.containsMatchIn(cleaned)
    }

    /**
     * 是否应对本轮回复显示「未校验」：当且仅当正文包含合计类汇总表述且本轮未成功调用过 quote_calculate 时显示。
     */
    fun shouldShowUnverifiedBadge(replyText: String, quoteCalculateSucceededInTurn: Boolean): Boolean {
        // A successful calculation hides the badge whatever the reply text says.
        if (quoteCalculateSucceededInTurn) return false
        return containsTotalOrSumAmount(replyText)
    }

    /**
     * Null content, or content the codec cannot decode, counts as not successful.
     */
    fun isSuccessfulQuoteCalculateToolResult(toolOutputContent: String?): Boolean =
        toolOutputContent?.let { QuoteToolResultCodec.decodeOrNull(it) } != null

    /** 判断本轮是否成功执行过 quote_calculate（用于控制消息下方「未校验」显示） */
    fun didQuoteCalculateSucceedInTurn(turnToolCalls: List<Pair<String, String>>): Boolean =
        turnToolCalls.any { (toolName, content) ->
            toolName == "quote_calculate" && isSuccessfulQuoteCalculateToolResult(content)
        }

    /** 按 toolCallId 关联 assistant 的工具调用与 tool 消息结果，判断本轮是否有成功的 quote_calculate */
    fun didQuoteCalculateSucceedInMessages(
        turnMessages: List<MessageEntity>,
        extractToolNamesAndCallIds: (String) -> List<Pair<String, String>>
    ): Boolean {
        // Tool results are keyed by call id; blank ids are filtered out first so the !! never sees
        // null, and if an id repeats, the later message wins.
        val toolResultByCallId = turnMessages
            .filter { it.role == "tool" && !it.toolCallId.isNullOrBlank() }
            .associate { it.toolCallId!! to it.content }

        val assistantWithToolCalls = turnMessages.filter {
            it.role == "assistant" && !it.toolCallsJson.isNullOrBlank()
        }
        for (msg in assistantWithToolCalls) {
            val json = msg.toolCallsJson ?: continue
            val toolNamesWithIds = extractToolNamesAndCallIds(json)
            // The extractor must return pairs as (callId, toolName), which is the reverse of the
            // order used by didQuoteCalculateSucceedInTurn.
            for ((callId, toolName) in toolNamesWithIds) {
                if (toolName == "quote_calculate") {
                    // A call with no matching tool message yields null here and counts as failed.
                    val resultContent = toolResultByCallId[callId]
                    if (isSuccessfulQuoteCalculateToolResult(resultContent)) return true
                }
            }
        }
        return false
    }
}
