/*
 * Holds theme colors outside the Material scheme; TokensKt builds light and dark instances.
 */
package com.quatadex.agent.ui.theme

import androidx.compose.ui.graphics.Color

data class DreamExtendedColors(
    val accent: Color,
    val success: Color,
    val warning: Color,
    val hairline: Color
)
