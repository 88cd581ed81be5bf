/*
 * Outcome of a search: the query with its hits, or an error message.
 */
package com.quatadex.agent.kb

sealed interface KbSearchResult {
    data class Success(val query: String, val hits: List<KbSearchHit>) : KbSearchResult
    data class Error(val message: String) : KbSearchResult
}
