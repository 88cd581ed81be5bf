/*
 * Abstracts saving QR content, reporting success or failure as a String Result.
 */
package com.quatadex.agent.ui.inbox

interface QrGallerySaveAction {
    suspend fun saveQrContent(qrContent: String): Result<String>
}
