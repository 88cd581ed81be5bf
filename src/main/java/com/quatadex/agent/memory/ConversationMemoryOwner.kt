/*
 * Memory owner keyed by an optional client id, where a null id maps to the global scope.
 */
package com.quatadex.agent.memory

data class ConversationMemoryOwner(
    val clientId: Long?,
) {
    val scope: String
        get() = if (clientId == null) "global" else "client"
}
