package com.quatadex.agent.inbox.ilink

import android.app.Application
import com.google.zxing.BinaryBitmap
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader
import com.quatadex.agent.core.common.DefaultDispatchersProvider
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import stubs.ILinkStandIn

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class ILinkQrBindTest {
    @Test
    fun qrIsRenderedThenScannedConfirmedOrExpired() = runBlocking {
        ILinkStandIn().use { server ->
            val api = OkHttpILinkApi(OkHttpClient(), DefaultDispatchersProvider())
            val qr = api.fetchBotQrCode(baseUrl = server.baseUrl)
            val bitmap = QrCodeBitmapRenderer.renderBitmap(qr.qrcodeImgContent)
            val pixels = IntArray(bitmap.width * bitmap.height).also { bitmap.getPixels(it, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height) }
            val decoded = QRCodeReader().decode(BinaryBitmap(HybridBinarizer(RGBLuminanceSource(bitmap.width, bitmap.height, pixels))))
            assertEquals(qr.qrcodeImgContent, decoded.text)

            assertEquals(ILinkQrStatus.WAIT, api.pollQrCodeStatus(qr.qrcode, baseUrl = server.baseUrl).status)
            server.scan(qr.qrcode)
            assertEquals(ILinkQrStatus.SCANNED, api.pollQrCodeStatus(qr.qrcode, baseUrl = server.baseUrl).status)
            val token = server.confirm(qr.qrcode, userId = "owner")
            val confirmed = api.pollQrCodeStatus(qr.qrcode, baseUrl = server.baseUrl)
            assertEquals(listOf(ILinkQrStatus.CONFIRMED, token, server.baseUrl, "owner"), listOf(confirmed.status, confirmed.botToken, confirmed.baseUrl, confirmed.ilinkUserId))

            val second = api.fetchBotQrCode(baseUrl = server.baseUrl).qrcode
            server.expireQr(second)
            assertEquals(ILinkQrStatus.EXPIRED, api.pollQrCodeStatus(second, baseUrl = server.baseUrl).status)
        }
    }
}
