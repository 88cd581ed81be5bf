/*
 * Serializable theme choices, each carrying its own displayName label.
 */
package com.quatadex.agent.core.settings

import kotlinx.serialization.Serializable

@Serializable
enum class ThemeMode(val displayName: String) {
    SYSTEM("跟随系统"),
    LIGHT("浅色"),
    DARK("深色")
}
