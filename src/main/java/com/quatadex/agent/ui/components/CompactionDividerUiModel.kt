/*
 * Holds the ids and creation time for one compaction divider.
 */
package com.quatadex.agent.ui.components

data class CompactionDividerUiModel(
    val id: Long,
    val cutoffMsgId: Long,
    val createdAt: Long
)
