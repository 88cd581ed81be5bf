/*
 * Decodes QR text from an image URI. The stream becomes a bitmap, its ARGB pixels feed a ZXing
 * luminance source, and a QR-only reader returns the text.
 */
package com.quatadex.agent.core.activation

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import com.google.zxing.BarcodeFormat
import com.google.zxing.BinaryBitmap
import com.google.zxing.DecodeHintType
import com.google.zxing.NotFoundException
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader

/** Reads the text of an activation QR code from a picked image. */
object QrBitmapDecoder {
    /** The QR text, or null when the image can't be read or holds no QR code. */
    fun decodeFromUri(context: Context, uri: Uri): String? {
        // Gives null when the stream can't be opened or the image can't be decoded; use closes the
        // stream.
        val bitmap = context.contentResolver.openInputStream(uri)?.use(BitmapFactory::decodeStream) ?: return null
        return decode(bitmap)
    }

    private fun decode(bitmap: Bitmap): String? {
        val pixels = IntArray(bitmap.width * bitmap.height)
        bitmap.getPixels(pixels, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height)
        val source = RGBLuminanceSource(bitmap.width, bitmap.height, pixels)
        // TRY_HARDER trades speed for accuracy, and limiting formats to QR skips other barcode
        // types.
        val hints = mapOf(
            DecodeHintType.TRY_HARDER to true,
            DecodeHintType.POSSIBLE_FORMATS to listOf(BarcodeFormat.QR_CODE),
        )
        // A missing QR code, a bad checksum or a malformed code all map to null.
        return try {
            QRCodeReader().decode(BinaryBitmap(HybridBinarizer(source)), hints).text
        } catch (_: NotFoundException) {
            null
        } catch (_: com.google.zxing.ChecksumException) {
            null
        } catch (_: com.google.zxing.FormatException) {
            null
        }
    }
}
