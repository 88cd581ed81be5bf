/*
 * Serializable extraction result, where facts and memories decode as empty lists when absent from
 * the input.
 */
package com.quatadex.agent.memory

import kotlinx.serialization.Serializable

@Serializable
data class ExtractionOutputDto(
    val facts: List<ExtractedFactDto> = emptyList(),
    val memories: List<ExtractedMemoryDto> = emptyList(),
)
