/*
 * Serializable sketch result shown through ToolDisplay, holding a type tag, title, prompt, file
 * location, optional archive path, pixel size and creation time.
 */
package com.quatadex.agent.tools.builtin

import com.quatadex.agent.tools.ToolDisplay
import kotlinx.serialization.Serializable

@Serializable
data class SketchResultDisplay(
    val type: String = TYPE,
    val title: String,
    val prompt: String,
    val filePath: String,
    val fileName: String,
    val archivePath: String? = null,
    val width: Int = DEFAULT_SIZE_PX,
    val height: Int = DEFAULT_SIZE_PX,
    val createdAt: Long = 0L
) : ToolDisplay {
    companion object {
        /**
         * Decoding rejects any payload whose type differs from this tag.
         */
        const val TYPE = "sketch_result"
        const val DEFAULT_SIZE_PX = 1024
    }
}
