/*
 * Supplies an LlmConfig through a suspending getter, so implementations may load it
 * asynchronously.
 */
package com.quatadex.agent.llm

interface LlmConfigProvider {
    suspend fun getConfig(): LlmConfig
}
