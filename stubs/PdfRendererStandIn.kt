// Stands in for Android's android.graphics.pdf.PdfRenderer, whose native PDF engine the host has and
// Robolectric lacks (the constructor fails on FileDescriptor.getOwnerId$). Robolectric shadows of
// PdfRenderer and PdfRenderer.Page, registered for every run in robolectric.properties: the page
// count and page sizes are read from the file with pdfbox-android, and a page renders plain white.
package stubs

import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Rect
import android.graphics.pdf.PdfRenderer
import android.os.ParcelFileDescriptor
import com.tom_roush.pdfbox.pdmodel.PDDocument
import java.io.FileInputStream
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadow.api.Shadow
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter

@Implements(PdfRenderer::class)
class PdfRendererStandIn {
    @RealObject
    private lateinit var renderer: PdfRenderer
    internal var pageSizes: List<Pair<Int, Int>> = emptyList()

    @Implementation
    fun __constructor__(input: ParcelFileDescriptor) {
        // A file that isn't a PDF fails here with an IOException, as the real renderer's does.
        PDDocument.load(FileInputStream(input.fileDescriptor)).use { document ->
            pageSizes = document.pages.map { it.mediaBox.width.toInt() to it.mediaBox.height.toInt() }
        }
    }

    @Implementation
    fun getPageCount(): Int = pageSizes.size

    @Implementation
    fun openPage(index: Int): PdfRenderer.Page {
        require(index in pageSizes.indices) { "Invalid page index" }
        return ReflectionHelpers.callConstructor(
            PdfRenderer.Page::class.java,
            ClassParameter.from(PdfRenderer::class.java, renderer),
            ClassParameter.from(Int::class.javaPrimitiveType, index),
        )
    }

    @Implementation
    fun close() = Unit
}

@Implements(PdfRenderer.Page::class)
class PdfRendererPageStandIn {
    private var size = 0 to 0

    @Implementation
    fun __constructor__(renderer: PdfRenderer, index: Int) {
        size = Shadow.extract<PdfRendererStandIn>(renderer).pageSizes[index]
    }

    @Implementation
    fun getWidth(): Int = size.first

    @Implementation
    fun getHeight(): Int = size.second

    @Implementation
    fun render(destination: Bitmap, destClip: Rect?, transform: Matrix?, renderMode: Int) {
        destination.eraseColor(Color.WHITE)
    }

    @Implementation
    fun close() = Unit
}
