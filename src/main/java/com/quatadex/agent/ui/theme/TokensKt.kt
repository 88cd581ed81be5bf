/*
 * Builds light and dark DreamExtendedColors from ColorKt values, using outlineVariant as the
 * hairline color, and exposes them through a composition local.
 */
@file:JvmName("TokensKt")

package com.quatadex.agent.ui.theme

import androidx.compose.runtime.staticCompositionLocalOf

val LightDreamExtendedColors = DreamExtendedColors(
    accent = brandAccentLight,
    success = statusSuccessLight,
    warning = statusWarningLight,
    hairline = outlineVariantLight
)

val DarkDreamExtendedColors = DreamExtendedColors(
    accent = brandAccentDark,
    success = statusSuccessDark,
    warning = statusWarningDark,
    hairline = outlineVariantDark
)

/**
 * A static local invalidates all content under its provider when the value changes, and a read
 * with no provider returns the light set.
 */
val LocalDreamColors = staticCompositionLocalOf<DreamExtendedColors> {
    LightDreamExtendedColors
}
