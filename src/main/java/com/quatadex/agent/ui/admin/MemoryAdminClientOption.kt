/*
 * Immutable client entry; as a data class, equality compares id, name and community.
 */
package com.quatadex.agent.ui.admin

data class MemoryAdminClientOption(
    val id: Long,
    val name: String,
    val community: String,
)
