/*
 * Decodes an image file downsampled by four on each side, returning null when decoding yields
 * nothing or throws.
 */
package com.quatadex.agent.ui.chat

import android.graphics.BitmapFactory
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap

/** Loads and downsamples a thumbnail bitmap from disk. */
internal fun decodeThumbnail(path: String): ImageBitmap? = try {
    // A sample size of 4 decodes a 1000x800 image as 250x200, using one sixteenth of the pixels.
    val opts = BitmapFactory.Options().apply { inSampleSize = 4 }
    BitmapFactory.decodeFile(path, opts)?.asImageBitmap()
} catch (_: Throwable) {
    null
}
