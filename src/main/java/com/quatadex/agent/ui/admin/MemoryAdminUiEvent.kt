package com.quatadex.agent.ui.admin

/**
 * One-shot events of the memory admin screen.
 */
sealed interface MemoryAdminUiEvent {
    data class ShowToast(val message: String) : MemoryAdminUiEvent
}
