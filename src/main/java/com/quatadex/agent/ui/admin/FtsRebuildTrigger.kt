package com.quatadex.agent.ui.admin

import com.quatadex.agent.data.search.FtsRebuildStats

/**
 * Rebuilds the full-text search index; [NoOp] does nothing and reports empty stats.
 */
interface FtsRebuildTrigger {
    suspend fun rebuildAll(): FtsRebuildStats

    companion object {
        /**
         * Never touches the index; every call returns FtsRebuildStats(0, 0).
         */
        val NoOp: FtsRebuildTrigger =
            object : FtsRebuildTrigger {
                override suspend fun rebuildAll(): FtsRebuildStats = FtsRebuildStats(0, 0)
            }
    }
}
