/*
 * Checks QuataDexTheme within one composition: a light theme with defaults, and a dark theme with
 * dynamic colour off and the extra-large font tier. Values read inside each content block go into
 * a map and are asserted after waitForIdle. Background and extended colours are compared with the
 * theme's light and dark sets, and font scale is compared with the system's.
 */
package com.quatadex.agent.ui.theme

import android.app.Application
import androidx.compose.material3.MaterialTheme
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.test.junit4.createComposeRule
import com.quatadex.agent.core.settings.FontSizeTier
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class QuataDexThemeTest {
    @get:Rule
    val compose = createComposeRule()

    @Test
    fun fontTierScalesTextAndDarkThemeSwapsBothColourSets() {
        val seen = mutableMapOf<String, Any>()
        compose.setContent {
            // Read outside both themes, so each ratio below isolates the multiplier the theme
            // applies.
            val systemScale = LocalDensity.current.fontScale
            QuataDexTheme(darkTheme = false) {
                seen["lightBackground"] = MaterialTheme.colorScheme.background
                seen["lightExtra"] = LocalDreamColors.current
                seen["standardScale"] = LocalDensity.current.fontScale / systemScale
            }
            // Dynamic colour is off so the background comes from the fixed dark scheme and can be
            // compared with backgroundDark.
            QuataDexTheme(darkTheme = true, dynamicColor = false, fontSizeMultiplier = FontSizeTier.EXTRA_LARGE.multiplier) {
                seen["darkBackground"] = MaterialTheme.colorScheme.background
                seen["darkExtra"] = localDreamColors.current
                seen["largeScale"] = LocalDensity.current.fontScale / systemScale
            }
        }
        compose.waitForIdle()
        assertEquals(backgroundLight, seen["lightBackground"])
        assertEquals(LightDreamExtendedColors, seen["lightExtra"])
        assertEquals(1f, seen["standardScale"])
        assertEquals(backgroundDark, seen["darkBackground"])
        assertEquals(DarkDreamExtendedColors, seen["darkExtra"])
        // EXTRA_LARGE gives 1.6 times the system scale; the tolerance absorbs float rounding.
        assertEquals(1.6f, seen["largeScale"] as Float, 0.001f)
    }
}
