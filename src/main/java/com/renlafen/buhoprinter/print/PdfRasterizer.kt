/*
 * Turns every page of a PDF file into one continuous packed monochrome image at a fixed dot width.
 * Each page is scaled so its width fills the dots, then drawn into a reused strip bitmap in bands
 * of up to STRIP_ROWS rows. Each band is packed by EscPos.packRows and appended to a byte stream.
 * The running count emitted caps rows across all pages, and the final image goes through
 * EscPos.trimBottom.
 */
package com.renlafen.buhoprinter.print

import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.pdf.PdfRenderer
import android.os.ParcelFileDescriptor
import com.renlafen.buhoprinter.core.EscPos
import com.renlafen.buhoprinter.core.MonoImage
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import kotlin.math.ceil

/** Dibuja un PDF en monocromo, por franjas, para la impresora térmica. */
object PdfRasterizer {

    /** Tope de filas de la imagen resultante. */
    private const val MAX_ROWS = 24_000

    /** Filas que se dibujan en cada pasada. */
    private const val STRIP_ROWS = 512

    /**
     * Dibuja todas las páginas una tras otra a [dots] puntos de ancho, hasta [MAX_ROWS] filas, y
     * recorta el blanco final.
     */
    fun rasterize(pdf: File, dots: Int): MonoImage {
        // Bytes per packed row, rounded up: 384 dots give 48, 385 give 49.
        val rowBytes = (dots + 7) / 8
        val out = ByteArrayOutputStream()
        var emitted = 0

        val fd = ParcelFileDescriptor.open(pdf, ParcelFileDescriptor.MODE_READ_ONLY)
        val renderer =
            try {
                PdfRenderer(fd)
            } catch (e: Exception) {
                // No renderer exists yet to close the descriptor, so it is closed by hand before
                // the error is rethrown.
                fd.close()
                throw IOException("El PDF no se pudo abrir: ${e.message}", e)
            }

        renderer.use {
            // Thrown inside use, so the renderer is still closed.
            if (renderer.pageCount == 0) throw IOException("El PDF no tiene páginas")

            // One strip and one pixel buffer serve every band of every page; only the band's first
            // rows lines are read back.
            val strip = Bitmap.createBitmap(dots, STRIP_ROWS, Bitmap.Config.ARGB_8888)
            val pixels = IntArray(dots * STRIP_ROWS)
            try {
                for (index in 0 until renderer.pageCount) {
                    renderer.openPage(index).use { page ->
                        val scale = dots.toFloat() / page.width
                        // Page height in dots after scaling, rounded up: a 612 by 792 page at 384
                        // dots has a scale of about 0.627 and gives 497 rows, which is one band.
                        val pageRows = ceil((page.height * scale).toDouble()).toInt()

                        var rendered = 0
                        // Once emitted reaches MAX_ROWS, the remaining pages are still opened but
                        // draw nothing.
                        while (rendered < pageRows && emitted < MAX_ROWS) {
                            val rows =
                                minOf(
                                    STRIP_ROWS,
                                    pageRows - rendered,
                                    MAX_ROWS - emitted,
                                )

                            // Cada franja parte de fondo blanco.
                            strip.eraseColor(Color.WHITE)
                            page.render(
                                strip,
                                null,
                                Matrix().apply {
                                    setScale(scale, scale)
                                    // Shifting the page up by rendered rows places the band that
                                    // starts at that row on the strip's top edge.
                                    postTranslate(0f, -rendered.toFloat())
                                },
                                PdfRenderer.Page.RENDER_MODE_FOR_PRINT,
                            )

                            strip.getPixels(pixels, 0, dots, 0, 0, dots, rows)
                            // Only the band's own rows are packed, so a short last band adds
                            // exactly its height to the stream.
                            out.write(ByteArray(rows * rowBytes).also { bits -> EscPos.packRows(pixels, dots, rows, bits, 0) })

                            emitted += rows
                            rendered += rows
                        }
                    }
                }
            } finally {
                strip.recycle()
            }
        }

        // emitted equals the number of packed rows written, so before trimming the height matches
        // the stream length divided by rowBytes.
        return EscPos.trimBottom(MonoImage(dots, emitted, out.toByteArray()))
    }
}
