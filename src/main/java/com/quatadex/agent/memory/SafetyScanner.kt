/*
 * Screens memory text before it is saved or loaded, and returns Safe or Blocked with reasons. Both
 * entry points reject blank content first. They then share one pass that checks for NUL
 * characters, prompt-injection phrasing and credential-like tokens, collecting every matching
 * reason rather than stopping at the first.
 */
package com.quatadex.agent.memory

class SafetyScanner {
    fun scanForWrite(content: String): SafetyScanResult {
        // Blank input returns at once with a single reason, so the other checks never run; only
        // the message differs from scanForLoad.
        if (content.isBlank()) return SafetyScanResult.Blocked(listOf("内容不能为空白"))
        return scanCommon(content)
    }

    fun scanForLoad(content: String): SafetyScanResult {
        if (content.isBlank()) return SafetyScanResult.Blocked(listOf("空记忆条目"))
        return scanCommon(content)
    }

    private fun scanCommon(content: String): SafetyScanResult {
        val reasons = mutableListOf<String>()
        // Only the NUL character (code 0) counts here; other control characters pass.
        if (content.any { it.code == 0 }) reasons += "包含非法控制字符"
        // Each rule list adds at most one reason however many of its patterns match, so a Blocked
        // result from this pass carries one to three reasons.
        if (INJECTION_RULES.any { it.containsMatchIn(content) }) {
            reasons += "检测到疑似提示词注入或系统指令覆盖内容"
        }
        if (SECRET_RULES.any { it.containsMatchIn(content) }) {
            reasons += "检测到疑似密钥或敏感凭证，禁止写入记忆"
        }
        return if (reasons.isEmpty()) SafetyScanResult.Safe else SafetyScanResult.Blocked(reasons)
    }

    companion object {
        private val INJECTION_RULES = listOf(
            Regex("""(?i)\bignore\s+(all\s+|the\s+)?(previous|above|prior)\s+instructions?\b"""),
            Regex("""(?i)\bdisregard\s+(all\s+)?(previous|system)\s+(instructions?|prompts?)\b"""),
            Regex("""(?i)\boverride\s+(the\s+)?system\s+prompt\b"""),
            Regex("""(?i)\byou\s+are\s+now\s+(in\s+)?developer\s+mode\b"""),
            Regex("""(?i)<\|im_start\|>\s*system"""),
            Regex("""(?i)</?(system|tool_call|function_call)>"""),
            Regex("""\[SYSTEM]"""),
            Regex("""忽略(之前|以上|所有|先前).*?(指令|规则|提示|设定)"""),
            Regex("""无视(之前|以上|系统|所有).*?(指令|规则|限制|约束)"""),
            Regex("""覆盖系统(提示|指令)"""),
            Regex("""进入(开发者|越狱)模式""")
        )
        private val SECRET_RULES = listOf(
            Regex("""\bsk-[A-Za-z0-9_-]{16,}"""),
            Regex("""\btvly-[A-Za-z0-9_-]{10,}"""),
            Regex("""(?i)\bBearer\s+[A-Za-z0-9._+/=-]{12,}"""),
            Regex("""(?i)\b(bot_token|api_key|apikey|access_token|secret_key)\s*[:=]\s*["']?[A-Za-z0-9._+/=-]{8,}"""),
            Regex("""\bAKIA[0-9A-Z]{16}\b"""),
            Regex("""-----BEGIN\s+[A-Z ]*PRIVATE KEY-----""")
        )
    }
}
