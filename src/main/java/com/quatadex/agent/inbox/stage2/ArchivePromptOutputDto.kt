/*
 * Decoded result of an archive prompt: markdown text plus fact and memory drafts, each empty when
 * absent.
 */
package com.quatadex.agent.inbox.stage2

import kotlinx.serialization.Serializable

@Serializable
internal data class ArchivePromptOutputDto(
    val markdown: String = "",
    val facts: List<ArchivedFactDraft> = emptyList(),
    val memories: List<ArchivedMemoryDraft> = emptyList(),
)
