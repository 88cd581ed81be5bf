package com.quatadex.agent.ui.navigation

import androidx.navigation3.runtime.NavKey

import kotlinx.serialization.Serializable

/**
 * Null opens the thread the chat screen picks itself.
 */
@Serializable
data class Chat(
  val threadId: Long? = null,
) : NavKey
