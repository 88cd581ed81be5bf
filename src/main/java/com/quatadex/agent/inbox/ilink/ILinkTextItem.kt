/*
 * Holds one optional text value for kotlinx serialization; a missing text field decodes as null.
 */
package com.quatadex.agent.inbox.ilink

import kotlinx.serialization.Serializable

@Serializable
data class ILinkTextItem(
    val text: String? = null,
)
