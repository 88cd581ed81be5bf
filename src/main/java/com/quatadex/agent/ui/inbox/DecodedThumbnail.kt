/*
 * Pairs a decoded thumbnail bitmap with a long-screenshot flag, visible only within this file.
 */
package com.quatadex.agent.ui.inbox

import androidx.compose.ui.graphics.ImageBitmap

private data class DecodedThumbnail(
    val bitmap: ImageBitmap,
    val isLongScreenshot: Boolean,
)
