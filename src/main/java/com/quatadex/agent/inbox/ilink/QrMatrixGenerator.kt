package com.quatadex.agent.inbox.ilink

import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.qrcode.QRCodeWriter

/**
 * Encodes text into a QR module matrix scaled to about sizePx square.
 */
object QrMatrixGenerator {

    /** Row-major modules: pixels[y * width + x] is true for a dark module. */
    class QrMatrix(val width: Int, val height: Int, val pixels: BooleanArray)

    fun encode(content: String, sizePx: Int): QrMatrix {
        val bits = QRCodeWriter().encode(
            content,
            BarcodeFormat.QR_CODE,
            sizePx,
            sizePx,
            mapOf(EncodeHintType.MARGIN to 1, EncodeHintType.CHARACTER_SET to "UTF-8"),
        )
        val pixels = BooleanArray(bits.width * bits.height) { i -> bits.get(i % bits.width, i / bits.width) }
        return QrMatrix(bits.width, bits.height, pixels)
    }
}
