/*
 * Declares opaque colors for a light and a dark palette named after Material 3 color roles, plus
 * brand accent and success and warning colors. Most roles come as a Light and Dark pair, and each
 * "on" value is the foreground color for its matching role. TokensKt takes the accent, status and
 * outlineVariant values from here.
 */
@file:JvmName("ColorKt")

package com.quatadex.agent.ui.theme

import androidx.compose.ui.graphics.Color

/**
 * Each literal is 32-bit ARGB; the leading FF alpha makes every color fully opaque.
 */
val primaryLight = Color(0xFF1F1E1C)
val onPrimaryLight = Color(0xFFFFFFFF)
val primaryContainerLight = Color(0xFFEEEBE6)
val onPrimaryContainerLight = Color(0xFF1F1E1C)

val secondaryLight = Color(0xFF57534E)
val onSecondaryLight = Color(0xFFFFFFFF)
val secondaryContainerLight = Color(0xFFEEEBE6)
val onSecondaryContainerLight = Color(0xFF1F1E1C)

val tertiaryLight = Color(0xFF8A5300)
val onTertiaryLight = Color(0xFFFFFFFF)
val tertiaryContainerLight = Color(0xFFFCF1DE)
val onTertiaryContainerLight = Color(0xFF4D2E00)

val errorLight = Color(0xFFB42318)
val onErrorLight = Color(0xFFFFFFFF)
val errorContainerLight = Color(0xFFFDECEA)
val onErrorContainerLight = Color(0xFF7A1811)

val backgroundLight = Color(0xFFFAF9F7)
val onBackgroundLight = Color(0xFF1F1E1C)

/**
 * Surface reuses the background value (FAF9F7 here, 1B1A19 in dark), so surfaces only stand apart
 * through the container tiers.
 */
val surfaceLight = Color(0xFFFAF9F7)
val onSurfaceLight = Color(0xFF1F1E1C)

val surfaceVariantLight = Color(0xFFEEEBE6)
val onSurfaceVariantLight = Color(0xFF6B665F)

val outlineLight = Color(0xFFC9C3BA)
val outlineVariantLight = Color(0xFFECE8E2)

/**
 * Light tiers darken from Lowest to Highest: FFFFFF, F4F2EE, EEEBE6, E7E3DD, E0DBD4.
 */
val surfaceContainerLowestLight = Color(0xFFFFFFFF)
val surfaceContainerLowLight = Color(0xFFF4F2EE)
val surfaceContainerLight = Color(0xFFEEEBE6)
val surfaceContainerHighLight = Color(0xFFE7E3DD)
val surfaceContainerHighestLight = Color(0xFFE0DBD4)

// Dark Colors
val primaryDark = Color(0xFFECEAE6)
val onPrimaryDark = Color(0xFF1B1A19)
val primaryContainerDark = Color(0xFF2F2E2B)
val onPrimaryContainerDark = Color(0xFFECEAE6)

val secondaryDark = Color(0xFFB5B0A8)
val onSecondaryDark = Color(0xFF1B1A19)
val secondaryContainerDark = Color(0xFF2A2927)
val onSecondaryContainerDark = Color(0xFFECEAE6)

val tertiaryDark = Color(0xFFF2C46D)
val onTertiaryDark = Color(0xFF332309)
val tertiaryContainerDark = Color(0xFF3A2C12)
val onTertiaryContainerDark = Color(0xFFFBE6BE)

val errorDark = Color(0xFFF4A29A)
val onErrorDark = Color(0xFF4A130E)
val errorContainerDark = Color(0xFF4A1C18)
val onErrorContainerDark = Color(0xFFFADBD7)

val backgroundDark = Color(0xFF1B1A19)
val onBackgroundDark = Color(0xFFECEAE6)

val surfaceDark = Color(0xFF1B1A19)
val onSurfaceDark = Color(0xFFECEAE6)

val surfaceVariantDark = Color(0xFF2A2927)
val onSurfaceVariantDark = Color(0xFFA8A39B)

val outlineDark = Color(0xFF5E5A54)
val outlineVariantDark = Color(0xFF34322F)

/**
 * Dark tiers run the other way and lighten from 151413 up to 3A3835.
 */
val surfaceContainerLowestDark = Color(0xFF151413)
val surfaceContainerLowDark = Color(0xFF232220)
val surfaceContainerDark = Color(0xFF2A2927)
val surfaceContainerHighDark = Color(0xFF32302D)
val surfaceContainerHighestDark = Color(0xFF3A3835)

/**
 * These sit outside the Material color scheme and feed DreamExtendedColors in TokensKt.
 */
val brandAccentLight = Color(0xFF0E6085)
val brandAccentDark = Color(0xFF7CC4E8)

val statusSuccessLight = Color(0xFF2E7D32)
val statusSuccessDark = Color(0xFF66BB6A)

val statusWarningLight = Color(0xFFC77700)
/**
 * This holds the same value as tertiaryDark, F2C46D.
 */
val statusWarningDark = Color(0xFFF2C46D)
