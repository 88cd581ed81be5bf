/*
 * Masks secrets in iLink text: redactJson rewrites quoted secret fields, Bearer tokens, sk- keys
 * and mobile numbers in that order, while redactUrl drops the whole query string.
 */
package com.quatadex.agent.inbox.ilink

object ILinkRedactor {
    /**
     * Only string values match, so numeric or null values of these keys stay unchanged.
     */
    private val jsonSecretFieldRegex = Regex("""\"(context_token|bot_token|token|authorization|Authorization|aes_key|aeskey)\"\s*:\s*\"[^\"]*\"""")
    private val bearerRegex = Regex("""(?i)Bearer\s+[A-Za-z0-9._\-+/=]+""")
    private val skRegex = Regex("""sk-[A-Za-z0-9_\-]{6,}""")
    /**
     * Keeps three leading and four trailing digits, e.g. 13812345678 becomes 138****5678; the
     * lookarounds skip longer digit runs.
     */
    private val phoneRegex = Regex("""(?<!\d)(1[3-9]\d)\d{4}(\d{4})(?!\d)""")

    /**
     * 脱敏 JSON 字符串中的敏感字段
     * 包括：context_token, bot_token, token, Authorization, aes_key, sk-, 手机号等
     */
    fun redactJson(rawJson: String): String {
        if (rawJson.isBlank()) return rawJson

        val redacted = rawJson
            // JSON 字段脱敏：值被替换
            .replace(jsonSecretFieldRegex) {
                val key = it.groupValues[1]
                "\"$key\":\"<redacted>\""
            }
            // 单独的 Bearer Token
            .replace(bearerRegex, "Bearer <redacted>")
            .replace(skRegex, "sk-***")
            // 手机号（11位中国手机号）
            .replace(phoneRegex) { "${it.groupValues[1]}****${it.groupValues[2]}" }

        return redacted
    }

    /**
     * 脱敏 URL 中的查询参数
     */
    fun redactUrl(rawUrl: String): String {
        val queryIndex = rawUrl.indexOf('?')
        if (queryIndex < 0) return rawUrl

        val base = rawUrl.substring(0, queryIndex)
        return "$base?<redacted>"
    }
}
