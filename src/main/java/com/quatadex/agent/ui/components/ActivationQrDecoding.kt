/*
 * Decodes a QR image off the main thread, then reports through callbacks: an error when nothing is
 * found, otherwise the activation code, a cleared error and a toast.
 */
package com.quatadex.agent.ui.components

import android.content.Context
import android.net.Uri
import android.widget.Toast
import com.quatadex.agent.core.activation.OfflineActivationCodec
import com.quatadex.agent.core.activation.QrBitmapDecoder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun decodeQrImage(
    context: Context,
    uri: Uri,
    onLoadingChange: (Boolean) -> Unit,
    onError: (String?) -> Unit,
    onDecoded: (String) -> Unit
) {
    val qrText = withContext(Dispatchers.IO) {
        // A decoder exception becomes null and so takes the same error path as blank text.
        runCatching { QrBitmapDecoder.decodeFromUri(context, uri) }.getOrNull()
    }
    onLoadingChange(false)

    if (qrText.isNullOrBlank()) {
        onError("未能在图片中识别到激活二维码，请确认选择的是清晰二维码原图")
        return
    }

    // If normalization yields an empty string, the trimmed raw text is used instead.
    val decodedCode = OfflineActivationCodec().normalizeRawCode(qrText).ifEmpty { qrText.trim() }
    onDecoded(decodedCode)
    onError(null)
    Toast.makeText(context, "已识别激活二维码，点击「立即激活」即可使用", Toast.LENGTH_SHORT).show()
}
