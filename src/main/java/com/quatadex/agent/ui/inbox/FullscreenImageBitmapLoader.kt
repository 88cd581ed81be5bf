/*
 * Suspending loader that decodes the image at imagePath through decodeScaledThumbnail with 2048
 * and returns only its bitmap, or null when decoding yields null.
 */
package com.quatadex.agent.ui.inbox

import androidx.compose.ui.graphics.ImageBitmap
import kotlinx.coroutines.CoroutineScope

private class FullscreenImageBitmapLoader(
    private val imagePath: String,
) : suspend CoroutineScope.() -> ImageBitmap? {
    override suspend fun invoke(scope: CoroutineScope): ImageBitmap? =
        decodeScaledThumbnail(imagePath, 2048)?.bitmap
}
