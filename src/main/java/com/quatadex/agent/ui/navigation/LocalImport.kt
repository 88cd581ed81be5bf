/*
 * Serializable singleton navigation key with no arguments, usable wherever a NavKey is expected.
 */
package com.quatadex.agent.ui.navigation

import androidx.navigation3.runtime.NavKey

import kotlinx.serialization.Serializable

@Serializable
data object LocalImport : NavKey
