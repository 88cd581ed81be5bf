/*
 * One-shot events for the settings UI; SettingsUiEventCollector handles each case exhaustively,
 * with no else branch.
 */
package com.quatadex.agent.ui.settings

import android.content.Intent

sealed interface SettingsUiEvent {
    data class ShowToast(val message: String) : SettingsUiEvent

    data class LaunchShareIntent(val intent: Intent) : SettingsUiEvent

    data class LaunchSystemIntent(val intent: Intent) : SettingsUiEvent

    data object NavigateToAdmin : SettingsUiEvent
}
