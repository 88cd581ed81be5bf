/*
 * Holds one immutable picture of everything the memory admin screen shows; the view model rebuilds
 * it whenever any source flow emits, and the defaults describe the empty starting screen.
 */
package com.quatadex.agent.ui.admin

data class MemoryAdminUiState(
    val selectedClientId: Long? = null,
    val selectedTab: MemoryAdminTab = MemoryAdminTab.MEMORIES,
    val clients: List<MemoryAdminClientOption> = emptyList(),
    val memories: List<MemoryItemUi> = emptyList(),
    val facts: List<ClientFactUi> = emptyList(),
    val opDayGroups: List<MemoryOpDayGroup> = emptyList(),
    val snapshotPreview: String = "",
    val editingMemory: MemoryItemUi? = null,
    val editingFact: ClientFactUi? = null,
    val isBusy: Boolean = false
) {
    /**
     * No selected client means the global scope, which has no facts, so the view model moves off
     * the FACTS tab there.
     */
    val isGlobalScope: Boolean get() = selectedClientId == null
}
