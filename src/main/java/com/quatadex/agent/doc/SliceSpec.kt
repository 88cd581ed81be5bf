/*
 * An indexed slice: a source rectangle, sized right minus left and bottom minus top, plus a target
 * size.
 */
package com.quatadex.agent.doc

data class SliceSpec(
    val index: Int,
    val srcLeft: Int,
    val srcTop: Int,
    val srcRight: Int,
    val srcBottom: Int,
    val targetWidth: Int,
    val targetHeight: Int,
) {
    val srcWidth: Int
        get() = srcRight - srcLeft

    val srcHeight: Int
        get() = srcBottom - srcTop
}
