/*
 * Sends PDF print jobs to stored printers. submit looks up the printer and puts the job on a
 * single-thread executor keyed by printer id, so jobs to one stored printer run in order while
 * different printers run in parallel. Each queued job runs printRetrying, which calls print a
 * second time after a two-second pause if the first try throws PrinterUnreachableException. The
 * caller's callback then gets null or an error message. print holds a timed partial wake lock,
 * rasterizes the PDF, then takes a lock object shared per deviceKey and sends the image either
 * through the iMin printing service or as an ESC/POS job through Transports.
 */
package com.renlafen.buhoprinter.print

import android.content.Context
import android.graphics.Paint
import android.graphics.Typeface
import android.graphics.pdf.PdfDocument
import android.os.PowerManager
import android.os.SystemClock
import com.renlafen.buhoprinter.core.EscPos
import com.renlafen.buhoprinter.core.Logger
import com.renlafen.buhoprinter.core.PrinterNotFoundException
import com.imin.printer.INeoPrinterService
import java.io.ByteArrayOutputStream
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * Imprime trabajos de forma segura y ordenada.
 *
 * - Una cola por impresora: los trabajos a una misma impresora salen de a uno.
 *   Impresoras distintas van en paralelo.
 * - Rasteriza el PDF y manda los bytes por el servicio de iMin o por el
 *   transporte que tenga cada impresora.
 * - Reintenta una vez si la impresora no responde.
 */
class PrintService(
    private val context: Context,
    private val store: PrinterStore,
    private val log: Logger
) {

    // Una cola (un hilo) por impresora.
    private val queues = ConcurrentHashMap<String, ExecutorService>()

    // Un candado por aparato físico: todos los caminos hacia una misma
    // térmica comparten el lock, así un trabajo nunca se cruza con una prueba.
    private val locks = ConcurrentHashMap<String, Any>()

    /** El servicio de impresión de iMin de este equipo, si lo hay. */
    val imin = IminPrinter(context, log)

    /**
     * Envía un PDF a la impresora indicada. Se ejecuta en la cola de esa
     * impresora. [onResult] recibe null si salió bien o el mensaje de error.
     *
     * @throws PrinterNotFoundException si `printerName` no está registrado.
     */
    fun submit(printerName: String, pdf: ByteArray, onResult: (error: String?) -> Unit) {
        // The lookup runs on the caller's thread, so an unknown name throws here, synchronously,
        // instead of reaching onResult.
        val printer = store.byName(printerName) ?: throw PrinterNotFoundException(printerName)
        // Queues are keyed by printer.id, not deviceKey, so two entries for the same device get
        // separate queues and are only serialized later by the device lock in print. The daemon
        // threads do not keep the process alive.
        val queue = queues.getOrPut(printer.id) {
            Executors.newSingleThreadExecutor { r ->
                Thread(r, "buhoprinter-cola").apply { isDaemon = true }
            }
        }
        // Taken before queuing, so wait below is the time spent behind earlier jobs. For example,
        // a previous job that takes 1200 ms gives a wait of about 1200, which passes the 500 ms
        // threshold and is logged.
        val enqueuedAt = SystemClock.elapsedRealtime()
        queue.execute {
            val wait = SystemClock.elapsedRealtime() - enqueuedAt
            if (wait > 500) {
                log.info("'${printer.name}': el trabajo esperó $wait ms a que terminara el anterior")
            }
            // Any Exception from either attempt becomes the result. A null message falls back to
            // the class's simple name. onResult runs on the queue thread, not the caller's.
            val error = try {
                printRetrying(printer, pdf)
                null
            } catch (e: Exception) {
                e.message ?: e.javaClass.simpleName
            }
            onResult(error)
        }
    }

    /** Reintenta una sola vez si la impresora no responde. */
    private fun printRetrying(printer: PrinterDef, pdf: ByteArray) {
        // Only PrinterUnreachableException triggers the retry. Other exceptions, and any failure
        // of the second attempt, propagate to submit.
        try {
            print(printer, pdf)
        } catch (e: PrinterUnreachableException) {
            // Integer division turns 2000 ms into "2" for the log.
            log.warn("'${printer.name}': ${e.message} Se reintenta en ${RETRY_DELAY_MS / 1000} s")
            Thread.sleep(RETRY_DELAY_MS)
            print(printer, pdf)
        }
    }

    /** Busca la impresora por nombre y manda el PDF. Bloquea el hilo que llama. */
    fun print(printerName: String, pdf: ByteArray) {
        print(store.byName(printerName) ?: throw PrinterNotFoundException(printerName), pdf)
    }

    /**
     * Manda un PDF a una impresora. Bloquea el hilo que llama: usa [submit]
     * para la ruta normal.
     */
    fun print(printer: PrinterDef, pdf: ByteArray) {
        // The 3-minute timeout means the wake lock releases itself even if a send hangs. That is
        // why the finally block releases only if the lock is still held.
        val power = context.getSystemService(PowerManager::class.java)
        val wake = power.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "BuhoPrinter:print")
        wake.acquire(3 * 60 * 1000L)
        try {
            val tStart = SystemClock.elapsedRealtime()
            // The PDF goes through a temp file in the cache dir because the rasterizer takes a
            // File. The file is deleted in the finally block even when rasterizing throws.
            val pdfFile = File.createTempFile("job", ".pdf", context.cacheDir)
            val image = try {
                pdfFile.writeBytes(pdf)
                PdfRasterizer.rasterize(pdfFile, printer.dots)
            } finally {
                pdfFile.delete()
            }
            val tReady = SystemClock.elapsedRealtime() - tStart

            // Un mismo aparato no puede tener dos trabajos a la vez: el lock los
            // pone en fila.
            val lock = locks.getOrPut(printer.deviceKey) { Any() }

            // Only device choice and sending are inside the lock. Two jobs for the same device can
            // rasterize at the same time but send one after the other.
            synchronized(lock) {
                val tWrite = SystemClock.elapsedRealtime()
                // Re-evaluated on every job, so installing or losing the iMin service takes effect
                // on the next print without a restart.
                val service = iminService(printer)
                val detail = if (service != null) {
                    imin.print(service, image, printer.cut)
                    "enviado por el servicio de impresión de iMin"
                } else {
                    val ms = Transports.send(context, printer, EscPos.buildJob(image, printer.cut))
                    "enviado, conectar $ms ms"
                }
                // Milliseconds since entering the lock, including the iMin check and connection,
                // not only the write.
                val sendMs = SystemClock.elapsedRealtime() - tWrite
                log.info("'${printer.name}': $detail (${image.height} filas; preparar $tReady ms, envío $sendMs ms)")
            }
        } finally {
            if (wake.isHeld) wake.release()
        }
    }

    /**
     * El servicio de impresión del equipo, si la térmica de este trabajo es la
     * integrada de iMin. El resto de las térmicas sigue por Bluetooth de forma
     * normal.
     *
     * No cachea la decisión de "no uso el servicio": cada trabajo re-prueba.
     */
    private fun iminService(printer: PrinterDef): INeoPrinterService? {
        // Only Bluetooth printers can be the built-in iMin one. Network and USB printers always
        // return null here.
        if (printer.type != PrinterDef.TYPE_BT) return null
        val name = Transports.bluetoothName(context, printer)
        if (!IminPrinter.isInnerPrinterName(name)) return null
        if (!imin.isInstalled()) {
            log.info("'${printer.name}' parece una impresora integrada de iMin, pero el equipo no tiene su servicio de impresión: se usa Bluetooth")
            return null
        }
        // A null from connect is returned as is, which makes print fall back to Transports over
        // Bluetooth.
        val service = imin.connect()
        if (service == null) {
            log.warn("'${printer.name}': no se pudo conectar con el servicio de impresión de iMin, se usa Bluetooth")
        }
        return service
    }

    /**
     * Prueba de antemano la conexión al servicio de impresión de iMin para
     * cada impresora guardada.
     *
     * Si el equipo no tiene el servicio de impresión, el trabajo igual se
     * imprime por Bluetooth.
     */
    fun prepare() {
        // The results are discarded. The call's only effects are the connection attempts and log
        // lines from iminService.
        for (printer in store.all()) {
            iminService(printer)
        }
    }

    /** Imprime una página de prueba con sus datos. */
    fun printTest(printer: PrinterDef) {
        // Runs on the caller's thread with no queue and no retry. Because it uses print, it still
        // waits on the same device lock as queued jobs.
        log.info("Imprimiendo prueba en '${printer.name}'")
        print(printer, testPdf(printer))
    }

    /** PDF mínimo de prueba, armado con PdfDocument. */
    private fun testPdf(printer: PrinterDef): ByteArray {
        val lines = listOf(
            "Impresora: ${printer.name}",
            printer.summary(),
            SimpleDateFormat("dd/MM/yyyy HH:mm:ss", Locale.US).format(Date()),
            "",
            "Si lees esto, la impresora",
            "está lista para el POS."
        )

        // 80 mm = 226 puntos; el alto crece con la cantidad de líneas.
        val width = 226
        // With the six lines above, the height is 110 + 6 × 14 = 194 points. The last drawn
        // baseline, at 166, fits inside it.
        val height = 110 + lines.size * 14
        val doc = PdfDocument()
        val page = doc.startPage(PdfDocument.PageInfo.Builder(width, height, 1).create())
        val canvas = page.canvas

        val title = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            textSize = 18f; typeface = Typeface.DEFAULT_BOLD; textAlign = Paint.Align.CENTER
        }
        val text = Paint(Paint.ANTI_ALIAS_FLAG).apply { textSize = 10f }
        val line = Paint().apply { strokeWidth = 1f }

        canvas.drawText("BuhoPrinter", width / 2f, 24f, title)
        canvas.drawText("Prueba de impresión", width / 2f, 40f, Paint(text).apply { textAlign = Paint.Align.CENTER })
        canvas.drawLine(8f, 50f, width - 8f, 50f, line)

        // Baselines start at 66 and step 14, so after six lines y is 150, where the closing rule
        // is drawn, and the edge marks sit at 166.
        var y = 66f
        for (l in lines) {
            canvas.drawText(l, 8f, y, text)
            y += 14f
        }
        canvas.drawLine(8f, y, width - 8f, y, line)
        y += 16f
        // Marcas en los bordes para ver que se imprime todo el ancho.
        canvas.drawText("|<", 8f, y, text)
        // Right-aligned at width − 8, this mark ends 8 points from the right edge, mirroring the
        // left mark's 8-point start.
        canvas.drawText(">|", width - 8f, y, Paint(text).apply { textAlign = Paint.Align.RIGHT })
        canvas.drawText("ancho completo", width / 2f, y, Paint(text).apply { textAlign = Paint.Align.CENTER })

        // The page must be finished before writeTo, and the document is closed only after its
        // bytes are copied out.
        doc.finishPage(page)
        val out = ByteArrayOutputStream()
        doc.writeTo(out)
        doc.close()
        return out.toByteArray()
    }

    /**
     * Private, so the retry delay is visible only inside this class.
     */
    private companion object {
        const val RETRY_DELAY_MS = 2_000L
    }
}
