package com.quatadex.agent.ui.navigation

import androidx.navigation3.runtime.NavKey

import kotlinx.serialization.Serializable

@Serializable
data object Admin : NavKey
