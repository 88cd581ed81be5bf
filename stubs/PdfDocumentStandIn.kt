// Stands in for Android's android.graphics.pdf.PdfDocument, whose native PDF backend the host has
// and Robolectric lacks (startPage throws "document is closed"). A Robolectric shadow, registered for
// every run in robolectric.properties: pages draw on a bitmap canvas, and
// writeTo writes a minimal PDF with one page of each finished page's size.
package stubs

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.pdf.PdfDocument
import java.io.ByteArrayOutputStream
import java.io.OutputStream
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

@Implements(PdfDocument::class)
class PdfDocumentStandIn {
    private val pages = mutableListOf<PdfDocument.PageInfo>()
    private var current: PdfDocument.Page? = null

    @Implementation
    fun startPage(info: PdfDocument.PageInfo): PdfDocument.Page {
        check(current == null) { "Previous page not finished!" }
        val constructor = PdfDocument.Page::class.java
            .getDeclaredConstructor(Canvas::class.java, PdfDocument.PageInfo::class.java)
            .apply { isAccessible = true }
        val canvas = Canvas(Bitmap.createBitmap(info.pageWidth, info.pageHeight, Bitmap.Config.ARGB_8888))
        return constructor.newInstance(canvas, info).also { current = it }
    }

    @Implementation
    fun finishPage(page: PdfDocument.Page) {
        require(page === current) { "invalid page" }
        pages += page.info
        current = null
    }

    @Implementation
    fun getPages(): List<PdfDocument.PageInfo> = pages.toList()

    @Implementation
    fun writeTo(out: OutputStream) {
        check(current == null) { "Current page not finished!" }
        val objects = listOf(
            "<< /Type /Catalog /Pages 2 0 R >>",
            "<< /Type /Pages /Count ${pages.size} /Kids [${pages.indices.joinToString(" ") { "${it + 3} 0 R" }}] >>",
        ) + pages.map { "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 ${it.pageWidth} ${it.pageHeight}] /Resources << >> >>" }
        val pdf = ByteArrayOutputStream()
        pdf.write("%PDF-1.4\n".toByteArray())
        val offsets = objects.mapIndexed { i, body ->
            pdf.size().also { pdf.write("${i + 1} 0 obj\n$body\nendobj\n".toByteArray()) }
        }
        val xref = pdf.size()
        pdf.write("xref\n0 ${objects.size + 1}\n0000000000 65535 f \n".toByteArray())
        offsets.forEach { pdf.write("%010d 00000 n \n".format(it).toByteArray()) }
        pdf.write("trailer\n<< /Size ${objects.size + 1} /Root 1 0 R >>\nstartxref\n$xref\n%%EOF\n".toByteArray())
        pdf.writeTo(out)
    }

    @Implementation
    fun close() {
        current = null
    }
}
