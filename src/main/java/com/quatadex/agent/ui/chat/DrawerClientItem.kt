/*
 * Immutable row holding one client's id, name, community, phone and a plain-string status.
 */
package com.quatadex.agent.ui.chat

data class DrawerClientItem(
    val id: Long,
    val name: String,
    val community: String,
    val phone: String,
    val status: String,
)
