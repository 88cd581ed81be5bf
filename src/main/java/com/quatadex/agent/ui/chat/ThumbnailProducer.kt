/*
 * Fills a produceState value with the decoded thumbnail, doing the file read on the IO dispatcher
 * rather than the calling thread.
 */
package com.quatadex.agent.ui.chat

import androidx.compose.runtime.ProduceStateScope
import androidx.compose.ui.graphics.ImageBitmap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun ProduceStateScope<ImageBitmap?>.produceThumbnail(path: String) {
    value = withContext(Dispatchers.IO) { decodeThumbnail(path) }
}
