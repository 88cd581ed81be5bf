/*
 * Decodes a local image file into a Compose ImageBitmap, trying the primary path first and then
 * the archive path.
 */
package com.quatadex.agent.ui.components

import android.graphics.BitmapFactory
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import java.io.File

internal fun loadLocalSketchBitmap(filePath: String, archivePath: String?): ImageBitmap? {
    val file = File(filePath).takeIf { it.isFile } ?: archivePath?.let { File(it) }?.takeIf { it.isFile } ?: return null
    // Any exception or null decode result yields null rather than propagating.
    return runCatching {
        BitmapFactory.decodeFile(file.absolutePath)?.asImageBitmap()
    }.getOrNull()
}
