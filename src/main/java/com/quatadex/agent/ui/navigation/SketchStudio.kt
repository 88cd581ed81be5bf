/*
 * Serializable navigation key with two optional Long ids that default to null when omitted.
 */
package com.quatadex.agent.ui.navigation

import androidx.navigation3.runtime.NavKey

import kotlinx.serialization.Serializable

@Serializable
data class SketchStudio(
  val initialClientId: Long? = null,
  val returnThreadId: Long? = null,
) : NavKey
