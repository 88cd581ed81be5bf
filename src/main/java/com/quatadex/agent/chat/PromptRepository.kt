/*
 * Loads prompt text by file name; loadSystemPrompt forwards to loadPrompt and defaults to
 * DEFAULT_SYSTEM_PROMPT_FILE.
 */
package com.quatadex.agent.chat

interface PromptRepository {
    suspend fun loadSystemPrompt(fileName: String = DEFAULT_SYSTEM_PROMPT_FILE): String =
        loadPrompt(fileName)

    suspend fun loadPrompt(fileName: String): String

    companion object {
        const val DEFAULT_SYSTEM_PROMPT_FILE = "system_v1.md"
    }
}
