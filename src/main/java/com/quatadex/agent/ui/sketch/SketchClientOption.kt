/*
 * Holds one client choice and its display label.
 */
package com.quatadex.agent.ui.sketch

data class SketchClientOption(
    val id: Long,
    val name: String,
    val community: String,
) {
    val label: String
        get() = if (community.isBlank()) {
            name
        } else {
            "${name}（$community）"
        }
}
