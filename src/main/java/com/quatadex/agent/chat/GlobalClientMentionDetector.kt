/*
 * Picks the client that a global-thread message is about, requiring a name mention, at least one
 * follow-up keyword and no overview phrase; otherwise it returns null.
 */
package com.quatadex.agent.chat

import com.quatadex.agent.ui.chat.DrawerClientItem

object GlobalClientMentionDetector {
    private val CLIENT_FOLLOWUP_INTENT_KEYWORDS = listOf(
        "话术", "怎么回", "回复", "嫌贵", "降价", "砍价", "报价",
        "跟进", "进度", "复盘", "档案", "记录", "预算",
        "工期", "量尺", "沟通", "发给他", "发给她",
    )

    private val GLOBAL_OVERVIEW_EXCLUSIONS = listOf(
        "所有客户", "全部客户", "客户列表", "多少个客户", "几位客户",
    )

    fun detectTargetClient(
        isGlobalThread: Boolean,
        inputText: String,
        latestGlobalUserText: String?,
        clients: List<DrawerClientItem>,
    ): DrawerClientItem? {
        if (!isGlobalThread || clients.isEmpty()) {
            return null
        }
        val currentInput = inputText.trim()
        // Whitespace-only input counts as empty and falls back to the latest global user text.
        val latestText = currentInput.ifEmpty { latestGlobalUserText?.trim().orEmpty() }
        if (latestText.isEmpty()) {
            return null
        }

        if (GLOBAL_OVERVIEW_EXCLUSIONS.any { latestText.contains(it) }) {
            return null
        }

        // Names shorter than two characters are skipped, and the longest names are tried first, so
        // text containing ABCD picks a client named ABCD over one named AB.
        val hit = clients
            .filter { it.name.trim().length >= 2 }
            .sortedByDescending { it.name.trim().length }
            .firstOrNull { latestText.contains(it.name.trim(), ignoreCase = true) }

        if (hit == null) {
            return null
        }

        // Name matching ignores case, but keyword matching does not.
        val hasIntentKeyword = CLIENT_FOLLOWUP_INTENT_KEYWORDS
            .any { keyword -> latestText.contains(keyword) }

        return if (hasIntentKeyword) hit else null
    }
}
