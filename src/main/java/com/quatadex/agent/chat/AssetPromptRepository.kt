/*
 * Loads prompt text from the app's assets under prompts/, reading UTF-8 on the IO dispatcher and
 * caching each result by file name.
 */
package com.quatadex.agent.chat

import android.content.Context

import com.quatadex.agent.core.common.DefaultDispatchersProvider
import com.quatadex.agent.core.common.DispatchersProvider

import java.util.concurrent.ConcurrentHashMap

import kotlin.text.Charsets

import kotlinx.coroutines.withContext

class AssetPromptRepository(
    private val context: Context,
    private val dispatchers: DispatchersProvider = DefaultDispatchersProvider(),
) : PromptRepository {
    /**
     * Entries are never evicted, so after the first successful load a file name is served from
     * memory.
     */
    private val cache = ConcurrentHashMap<String, String>()

    /**
     * Delegates to the default implementation in PromptRepository.
     */
    override suspend fun loadSystemPrompt(fileName: String): String = super.loadSystemPrompt(fileName)

    override suspend fun loadPrompt(fileName: String): String =
        cache[fileName]
            ?: withContext(dispatchers.io) {
                context.assets.open("prompts/$fileName").bufferedReader(Charsets.UTF_8).use { it.readText() }
            }.also { cache.putIfAbsent(fileName, it) }
}
