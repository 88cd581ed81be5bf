/*
 * Drives the QR bind against the ILinkStandIn server. The QR content is rendered to a bitmap,
 * decoded back with ZXing and saved to the gallery. The status poll is then stepped through WAIT,
 * SCANNED and CONFIRMED as the server is told of a scan and a confirmation. The confirmed token is
 * saved to ILinkStateRepository and read back, and a second QR code is expired to check that
 * status.
 */
package com.quatadex.agent.inbox.ilink

import com.google.zxing.BinaryBitmap
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.component.get
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class ILinkQrBindTest : ILinkKoinTest() {
    @Test
    fun qrIsRenderedScannedConfirmedAndTheBindingSavedOrExpired() = runBlocking {
        val api = get<ILinkApi>()
        val qr = api.fetchBotQrCode(baseUrl = server.baseUrl)
        val bitmap = QrCodeBitmapRenderer.renderBitmap(qr.qrcodeImgContent)
        // getPixels fills the ARGB array row by row with a stride equal to the width, which is the
        // layout RGBLuminanceSource reads.
        val pixels = IntArray(bitmap.width * bitmap.height).also { bitmap.getPixels(it, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height) }
        val decoded = QRCodeReader().decode(BinaryBitmap(HybridBinarizer(RGBLuminanceSource(bitmap.width, bitmap.height, pixels))))
        // Decoding the rendered bitmap shows that the image carries exactly the content string the
        // server sent.
        assertEquals(qr.qrcodeImgContent, decoded.text)
        val saved = QrGallerySaver(app).saveToPictures(bitmap, timestampMillis = 1L).getOrThrow()
        // The returned content URI opens to a non-empty stream, so image bytes were actually
        // written.
        assertTrue(app.contentResolver.openInputStream(saved)!!.use { it.readBytes() }.isNotEmpty())

        assertEquals(ILinkQrStatus.WAIT, api.pollQrCodeStatus(qr.qrcode, baseUrl = server.baseUrl).status)
        server.scan(qr.qrcode)
        assertEquals(ILinkQrStatus.SCANNED, api.pollQrCodeStatus(qr.qrcode, baseUrl = server.baseUrl).status)
        val token = server.confirm(qr.qrcode, userId = "owner")
        val confirmed = api.pollQrCodeStatus(qr.qrcode, baseUrl = server.baseUrl)
        // The token returned by confirm and the user id passed to it both come back in the poll
        // result.
        assertEquals(listOf(ILinkQrStatus.CONFIRMED, token, "owner"), listOf(confirmed.status, confirmed.botToken, confirmed.ilinkUserId))

        val repository = get<ILinkStateRepository>()
        repository.saveBoundSession(confirmed.botToken!!, confirmed.baseUrl)
        val state = repository.getState()
        assertTrue(state.isBoundAndActive)
        // The base URL saved is the one the poll result reported, which here equals the server's
        // own URL.
        assertEquals(listOf(server.baseUrl, token), listOf(state.apiBaseUrl, repository.getBotToken()))

        val second = api.fetchBotQrCode(baseUrl = server.baseUrl).qrcode
        server.expireQr(second)
        // A QR code expired on the server before any scan polls as EXPIRED.
        assertEquals(ILinkQrStatus.EXPIRED, api.pollQrCodeStatus(second, baseUrl = server.baseUrl).status)
    }
}
