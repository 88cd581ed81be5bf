/*
 * Adapts a path-taking click into a sketch preview request, pairing the clicked image path with
 * the captured text as its prompt.
 */
package com.quatadex.agent.ui.chat

import com.quatadex.agent.tools.builtin.SketchResultDisplay
import java.io.File

/** Opens the sketch preview for a sent image. */
internal class SketchPreviewClick(
    private val onPreviewSketch: (SketchResultDisplay) -> Unit,
    private val effectiveContent: String
) : (String) -> Unit {
    override fun invoke(path: String) {
        // The file name is the last path segment, so "/a/b/c.png" gives "c.png"; the title is a
        // fixed label.
        onPreviewSketch(
            SketchResultDisplay(
                title = "发送的图片",
                prompt = effectiveContent,
                filePath = path,
                fileName = File(path).name
            )
        )
    }
}
