/*
 * Groups a client name, an optional community (empty by default), export date text and a timestamp
 * in milliseconds.
 */
package com.quatadex.agent.quote

data class QuotePdfMetadata(
    val clientName: String,
    val community: String = "",
    val exportDateText: String,
    val generatedAtMillis: Long,
)
