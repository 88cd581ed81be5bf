/*
 * Chooses a Material 3 colour scheme and wraps content in MaterialTheme with DreamShapes. On
 * Android 12 and later with dynamicColor set, the scheme comes from the wallpaper; otherwise it is
 * the fixed light or dark palette. Around MaterialTheme it provides the extended colours for the
 * same darkTheme flag and a Density whose font scale is multiplied by the tier factor.
 */
package com.quatadex.agent.ui.theme

import android.os.Build
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.dynamicDarkColorScheme
import androidx.compose.material3.dynamicLightColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Density

/**
 * Built once when the file loads, from the colour constants. Any role not passed here keeps the
 * lightColorScheme default.
 */
private val LightColorScheme = lightColorScheme(
    primary = primaryLight,
    onPrimary = onPrimaryLight,
    primaryContainer = primaryContainerLight,
    onPrimaryContainer = onPrimaryContainerLight,
    secondary = secondaryLight,
    onSecondary = onSecondaryLight,
    secondaryContainer = secondaryContainerLight,
    onSecondaryContainer = onSecondaryContainerLight,
    tertiary = tertiaryLight,
    onTertiary = onTertiaryLight,
    tertiaryContainer = tertiaryContainerLight,
    onTertiaryContainer = onTertiaryContainerLight,
    error = errorLight,
    onError = onErrorLight,
    errorContainer = errorContainerLight,
    onErrorContainer = onErrorContainerLight,
    background = backgroundLight,
    onBackground = onBackgroundLight,
    surface = surfaceLight,
    onSurface = onSurfaceLight,
    surfaceVariant = surfaceVariantLight,
    onSurfaceVariant = onSurfaceVariantLight,
    outline = outlineLight,
    outlineVariant = outlineVariantLight,
    surfaceContainerLowest = surfaceContainerLowestLight,
    surfaceContainerLow = surfaceContainerLowLight,
    surfaceContainer = surfaceContainerLight,
    surfaceContainerHigh = surfaceContainerHighLight,
    surfaceContainerHighest = surfaceContainerHighestLight,
)

/**
 * Dark counterpart listing the same roles, so switching darkTheme changes every listed role
 * together.
 */
private val DarkColorScheme = darkColorScheme(
    primary = primaryDark,
    onPrimary = onPrimaryDark,
    primaryContainer = primaryContainerDark,
    onPrimaryContainer = onPrimaryContainerDark,
    secondary = secondaryDark,
    onSecondary = onSecondaryDark,
    secondaryContainer = secondaryContainerDark,
    onSecondaryContainer = onSecondaryContainerDark,
    tertiary = tertiaryDark,
    onTertiary = onTertiaryDark,
    tertiaryContainer = tertiaryContainerDark,
    onTertiaryContainer = onTertiaryContainerDark,
    error = errorDark,
    onError = onErrorDark,
    errorContainer = errorContainerDark,
    onErrorContainer = onErrorContainerDark,
    background = backgroundDark,
    onBackground = onBackgroundDark,
    surface = surfaceDark,
    onSurface = onSurfaceDark,
    surfaceVariant = surfaceVariantDark,
    onSurfaceVariant = onSurfaceVariantDark,
    outline = outlineDark,
    outlineVariant = outlineVariantDark,
    surfaceContainerLowest = surfaceContainerLowestDark,
    surfaceContainerLow = surfaceContainerLowDark,
    surfaceContainer = surfaceContainerDark,
    surfaceContainerHigh = surfaceContainerHighDark,
    surfaceContainerHighest = surfaceContainerHighestDark,
)

/**
 * The app theme: the ColorKt palettes (or the wallpaper colours when [dynamicColor] is on and the
 * system has them), DreamShapes and the matching DreamExtendedColors in LocalDreamColors.
 * [fontScale] (the FontSizeTier multiplier, also passed as [fontSizeMultiplier]) multiplies the
 * system font scale, so every sp size grows with the tier.
 */
@Composable
fun QuataDexTheme(
    darkTheme: Boolean = isSystemInDarkTheme(),
    dynamicColor: Boolean = false,
    fontSizeMultiplier: Float = 1f,
    fontScale: Float = fontSizeMultiplier,
    content: @Composable () -> Unit,
) {
    // Branch order matters: the dynamic branch comes first, so dynamicColor overrides both fixed
    // palettes. darkTheme still chooses between the dynamic light and dark variants.
    val colorScheme = when {
        // dynamicDarkColorScheme and dynamicLightColorScheme need API 31 (S). On older devices a
        // true dynamicColor falls through to the fixed palettes.
        dynamicColor && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S -> {
            // Read only inside this branch, because the dynamic schemes take their colours from
            // the context's system resources.
            val context = LocalContext.current
            if (darkTheme) dynamicDarkColorScheme(context) else dynamicLightColorScheme(context)
        }
        darkTheme -> DarkColorScheme
        else -> LightColorScheme
    }
    // Takes the outer density so the new one is built from the system values. Only fontScale is
    // multiplied: a system scale of 1.15 with a tier of 1.2 gives 1.38, while the pixel density
    // stays the same, so dp sizes do not move.
    val density = LocalDensity.current
    // The extended colours follow darkTheme alone, so with a dynamic scheme they stay on the fixed
    // dark or light set rather than the wallpaper colours.
    CompositionLocalProvider(
        LocalDreamColors provides if (darkTheme) DarkDreamExtendedColors else LightDreamExtendedColors,
        LocalDensity provides Density(density.density, density.fontScale * fontScale),
    ) {
        // Placed inside the provider so that MaterialTheme and content see the scaled Density and
        // the extended colours. Typography is left at the MaterialTheme default.
        MaterialTheme(colorScheme = colorScheme, shapes = DreamShapes, content = content)
    }
}

/**
 * LocalDreamColors under the name the guide screen reads.
 */
val localDreamColors = LocalDreamColors
