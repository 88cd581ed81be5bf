package com.quatadex.agent.compaction

/**
 * Fallback [CompactionConfigProvider] used when no explicit provider is wired.
 *
 * Returns the [CompactionConfig] defaults.
 */
internal object DefaultCompactionConfigProvider : CompactionConfigProvider {
    /**
     * Builds fresh defaults on every call; nothing is cached.
     */
    override suspend fun getConfig(): CompactionConfig = CompactionConfig()
}
