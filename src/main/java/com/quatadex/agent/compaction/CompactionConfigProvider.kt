/*
 * Supplies the current CompactionConfig through a suspending call, so implementations can load it
 * asynchronously.
 */
package com.quatadex.agent.compaction

interface CompactionConfigProvider {
    suspend fun getConfig(): CompactionConfig
}
