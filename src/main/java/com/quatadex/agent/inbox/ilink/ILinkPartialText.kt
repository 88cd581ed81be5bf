/*
 * Serializable text span bounded by optional start and end strings and indices, each defaulting to
 * null.
 */
package com.quatadex.agent.inbox.ilink

import kotlinx.serialization.Serializable

@Serializable
data class ILinkPartialText(
    val start: String? = null,
    val end: String? = null,
    val startindex: Int? = null,
    val endindex: Int? = null,
    val quotemd5: String? = null,
)
