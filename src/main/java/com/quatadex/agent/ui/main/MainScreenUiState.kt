/*
 * Main screen state: loading, failed with a throwable, or loaded markdown.
 */
package com.quatadex.agent.ui.main

sealed interface MainScreenUiState {
    data object Loading : MainScreenUiState

    data class Error(val throwable: Throwable) : MainScreenUiState

    data class Success(val markdown: String) : MainScreenUiState
}
