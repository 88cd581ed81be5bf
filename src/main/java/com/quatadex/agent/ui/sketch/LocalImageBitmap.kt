package com.quatadex.agent.ui.sketch

import android.graphics.BitmapFactory

import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap

import java.io.File

// Uses the primary file if it exists, otherwise the fallback; decode failures yield null.
internal suspend fun loadLocalImageBitmap(filePath: String, fallbackPath: String?): ImageBitmap? {
    // isFile rejects directories and missing paths; a null fallback goes straight to null.
    val file = File(filePath).takeIf { it.isFile } ?: fallbackPath?.let(::File)?.takeIf { it.isFile }
        ?: return null
    // runCatching catches any Throwable, including out-of-memory errors while decoding.
    return runCatching {
        BitmapFactory.decodeFile(file.absolutePath)?.asImageBitmap()
    }.getOrNull()
}
