package com.quatadex.agent.ui.components.kit

import com.quatadex.agent.ui.theme.brandAccentLight

/**
 * Fixed colours for list decorations that keep one value in light and dark.
 */
object DreamColors {
    val BluePrimary = brandAccentLight
}
