/*
 * Bundles four named DrawerClientItem lists; nothing here checks that they overlap or agree.
 */
package com.quatadex.agent.ui.chat

data class DrawerClientGroups(
    val following: List<DrawerClientItem>,
    val inProgress: List<DrawerClientItem>,
    val closed: List<DrawerClientItem>,
    val allClients: List<DrawerClientItem>,
)
