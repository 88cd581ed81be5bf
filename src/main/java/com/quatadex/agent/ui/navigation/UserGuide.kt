/*
 * Serializable Navigation 3 key object that identifies the user guide destination.
 */
package com.quatadex.agent.ui.navigation

import androidx.navigation3.runtime.NavKey
import kotlinx.serialization.Serializable

@Serializable
data object UserGuide : NavKey
