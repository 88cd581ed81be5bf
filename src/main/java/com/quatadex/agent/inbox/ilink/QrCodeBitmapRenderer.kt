/*
 * Asks QrMatrixGenerator for a boolean grid, then maps each cell to one opaque black or white
 * pixel.
 */
package com.quatadex.agent.inbox.ilink

import android.graphics.Bitmap
import android.graphics.Color

/**
 * Renders a QR module matrix to a black-and-white Bitmap.
 */
object QrCodeBitmapRenderer {

    fun renderBitmap(content: String, sizePx: Int = 512): Bitmap {
        val matrix = QrMatrixGenerator.encode(content, sizePx)
        val width = matrix.width
        val height = matrix.height
        // Bitmap.createBitmap reads this array row by row, so matrix.pixels must follow the same
        // width times height order.
        val pixels = IntArray(width * height)
        for (i in pixels.indices) {
            pixels[i] = if (matrix.pixels[i]) Color.BLACK else Color.WHITE
        }
        return Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888)
    }
}
