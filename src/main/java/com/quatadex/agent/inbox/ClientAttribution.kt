/*
 * Builds a numbered client menu, formats the prompt, and resolves a reply only against the option
 * list it is given. The list shown in the prompt must therefore also be the one passed to the
 * parser.
 */
package com.quatadex.agent.inbox

import com.quatadex.agent.data.db.entity.ClientEntity

/**
 * 归因序号解析（纯逻辑）。
 *
 * 合法输入仅为独立完整数字序号语义：
 * - 纯数字：`3`
 * - 带前后缀：`3号` / `3.` / `3、` / `3。` / `选3` / `第3号` / `选择3` / `回复3`
 * - 全角数字自动归一为半角
 *
 * 明确拒绝（Invalid）：客户姓名、混合文本、超候选编号、非法负数/空内容。
 */
object ClientAttribution {

    /**
     * Anchored to the whole input, it accepts one or two digits; on the JVM, \d matches only ASCII
     * digits, so full-width input must be normalized first, and inputs like 123 fail.
     */
    private val STRICT_REPLY_REGEX = Regex(
        """^(?:选择?|第|回复)?\s*(\d{1,2})\s*(?:号|\.|、|。)?$"""
    )

    const val MAX_MENU_OPTIONS = 9

    /**
     * Numbers follow the list order starting at 1, and clients past the ninth are dropped.
     */
    fun buildMenuOptions(clients: List<ClientEntity>): List<ClientMenuOption> {
        return clients
            .take(MAX_MENU_OPTIONS)
            .mapIndexed { index, entity ->
                ClientMenuOption(
                    number = index + 1,
                    clientId = entity.id,
                    name = entity.name,
                    community = entity.community,
                )
            }
    }

    fun formatMenuPrompt(itemCount: Int, options: List<ClientMenuOption>): String {
        val menuBody = options.joinToString(separator = " ") { option ->
            "${option.number} ${option.formatLabel()}"
        }
        // This is blank only when there are no options; otherwise it reads like 1 A 2 B, followed
        // by 0 for the inbox.
        return if (menuBody.isNotBlank()) {
            "收到 $itemCount 条资料。归到哪位客户？回复数字：$menuBody 0 先放收件箱"
        } else {
            "收到 $itemCount 条资料。当前暂无客户档案，请回复 0 先放收件箱，或先在 App 内新建客户。"
        }
    }

    fun parseNumericReply(
        rawText: String,
        options: List<ClientMenuOption>,
    ): AttributionParseResult {
        val normalized = normalizeFullWidthDigits(rawText).trim()
        if (normalized.isEmpty()) {
            return AttributionParseResult.Invalid("回复内容为空")
        }

        // Negative input gets its own message here, before the regex would reject it with a
        // generic one.
        if (normalized.contains('-')) {
            return AttributionParseResult.Invalid("请回复非负数字序号")
        }

        val match = STRICT_REPLY_REGEX.matchEntire(normalized)
            ?: return AttributionParseResult.Invalid("无法识别“${rawText.trim().take(16)}”")

        val number = match.groupValues[1].toIntOrNull()
            ?: return AttributionParseResult.Invalid("序号格式无效")

        if (number == 0) {
            return AttributionParseResult.DeferToInbox
        }

        // For example, a reply of 7 with three options passes the regex but fails here.
        val selected = options.find { it.number == number }
            ?: return AttributionParseResult.Invalid(
                "编号 $number 不在候选范围（1~${options.size}）内"
            )

        return AttributionParseResult.SelectedClient(selected)
    }

    /**
     * This uses the same normalization and pattern as parsing but has no range check, so 7 counts
     * even when there are only three options.
     */
    fun looksLikeControlReply(rawText: String): Boolean {
        val normalized = normalizeFullWidthDigits(rawText).trim()
        if (normalized.isEmpty()) {
            return false
        }
        return STRICT_REPLY_REGEX.matches(normalized)
    }

    private fun normalizeFullWidthDigits(input: String): String {
        val builder = StringBuilder(input.length)
        for (ch in input) {
            when {
                // Shifts U+FF10 to U+FF19 onto ASCII digits, so full-width 3 (0xFF13) becomes '3'.
                ch in '０'..'９' -> builder.append((ch.code - 0xFF10 + '0'.code).toChar())
                else -> builder.append(ch)
            }
        }
        return builder.toString()
    }
}
