/*
 * Immutable activation overlay state; its defaults mean hidden, idle, with no error.
 */
package com.quatadex.agent.ui.settings

internal data class ActivationUiOverlay(
    val isVisible: Boolean = false,
    val isActivating: Boolean = false,
    val errorMessage: String? = null,
)
