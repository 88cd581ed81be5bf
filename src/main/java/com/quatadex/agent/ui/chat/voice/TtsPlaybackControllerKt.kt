/*
 * Turns markdown into plain text for speech.
 */
@file:JvmName("TtsPlaybackControllerKt")

package com.quatadex.agent.ui.chat.voice

/**
 * Fenced code is removed before inline backticks are handled. Blank-line breaks become "。" and the
 * remaining newlines become "，". For example, "## Title\n\n- a **b**" becomes "Title。a b".
 */
fun stripMarkdownForSpeech(markdown: String): String {
    if (markdown.isBlank()) return ""
    return markdown
        .replace(Regex("```[\\s\\S]*?```"), " ")
        .replace(Regex("`([^`]*)`"), "$1")
        .replace(Regex("\\[([^\\]]+)]\\([^)]+\\)"), "$1")
        .replace(Regex("!\\[[^\\]]*]\\([^)]+\\)"), " ")
        .replace(Regex("^\\s*\\|?(?:\\s*:?-+:?\\s*\\|)+\\s*$", RegexOption.MULTILINE), " ")
        .replace(Regex("^\\s{0,3}#{1,6}\\s*", RegexOption.MULTILINE), "")
        .replace(Regex("^\\s*[-*+]\\s+", RegexOption.MULTILINE), "")
        .replace(Regex("\\*\\*|__|\\*|~~|>"), "")
        .replace("|", "，")
        .replace(Regex("[ \\t]{2,}"), " ")
        .replace(Regex("\\n{2,}"), "。")
        .replace("\n", "，")
        .trim()
}
