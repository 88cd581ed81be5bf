/*
 * Numbered client entry for a menu, which builds its display label.
 */
package com.quatadex.agent.inbox

data class ClientMenuOption(
    val number: Int,
    val clientId: Long,
    val name: String,
    val community: String,
) {
    /**
     * A blank community, even whitespace only, leaves out the parentheses.
     */
    fun formatLabel(): String = if (community.isBlank()) {
        name
    } else {
        "$name($community)"
    }
}
