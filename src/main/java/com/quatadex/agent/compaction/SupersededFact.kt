/*
 * Holds one fact's outdated and current values, plus alternate spellings to search for.
 */
package com.quatadex.agent.compaction

data class SupersededFact(
    val factKey: String,
    val label: String,
    val oldValue: String,
    val currentValue: String,
    val aliases: List<String> = emptyList(),
)
