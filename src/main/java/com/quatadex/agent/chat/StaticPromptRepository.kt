/*
 * In-memory prompt lookup backed by a fixed map from name to text.
 */
package com.quatadex.agent.chat

class StaticPromptRepository(
    private val prompts: Map<String, String> = mapOf(
        PromptRepository.DEFAULT_SYSTEM_PROMPT_FILE to "你是 DreamFlutter Mobile 装修顾问助手。",
    ),
) : PromptRepository {
    /**
     * Builds a one-entry map that holds the given text under the default system prompt name.
     */
    constructor(defaultSystemPrompt: String) : this(
        prompts = mapOf(PromptRepository.DEFAULT_SYSTEM_PROMPT_FILE to defaultSystemPrompt),
    )

    override suspend fun loadPrompt(fileName: String): String {
        // Unknown names fall back to the default prompt, and to an empty string if the map lacks
        // that entry too.
        return prompts[fileName] ?: prompts[PromptRepository.DEFAULT_SYSTEM_PROMPT_FILE] ?: ""
    }
}
