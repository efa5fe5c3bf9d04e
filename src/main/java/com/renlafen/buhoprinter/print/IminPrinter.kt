/*
 * Drives the print service of an iMin device through Android service binding: connect() binds,
 * then blocks on a latch until onServiceConnected has called initPrinter and stored the returned
 * handle and proxy. After that, print() sends a packed monochrome image as bitmaps inside a
 * printer buffer. The proxy, the handle fd and the bound flag are shared between the caller's
 * thread and the binding callbacks. bound is only changed under the instance lock, and service is
 * cleared whenever the binding is lost or a call hits a dead object.
 */
package com.renlafen.buhoprinter.print

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Color
import android.os.DeadObjectException
import android.os.IBinder
import com.renlafen.buhoprinter.core.Logger
import com.renlafen.buhoprinter.core.MonoImage
import com.imin.printer.INeoPrinterService
import com.imin.printer.IPrinterCallback
import java.io.IOException
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/**
 * Debe iniciarse desde un hilo de fondo: connect() espera hasta [CONNECT_TIMEOUT_MS] a que el
 * servicio de iMin responda.
 */
class IminPrinter(private val context: Context, private val log: Logger) {

    /**
     * Replaced with a fresh latch on each bind attempt, so a waiter only wakes for the connection
     * it started; onServiceConnected counts it down.
     */
    private var connected = CountDownLatch(1)

    /**
     * Non-null only after initPrinter succeeded; while it is set, connect() returns it without
     * binding or waiting.
     */
    @Volatile private var service: INeoPrinterService? = null

    /**
     * Handle returned by initPrinter and passed to every service call; it is written before
     * service, so a caller that sees the proxy also sees its handle.
     */
    @Volatile private var fd = 0

    /**
     * Whether a bindService call is in effect; connect(), a failed onServiceConnected and
     * onBindingDied read and write it only under the instance lock.
     */
    private var bound = false

    /**
     * Passed both to initPrinter and to each printBitmap call; it only logs, and string results
     * are ignored.
     */
    private val callback =
        object : IPrinterCallback.Stub() {
            override fun onRunResult(isSuccess: Boolean) {
                if (!isSuccess) log.warn("iMin: la impresora informó un fallo")
            }

            override fun onReturnString(result: String?) {}

            override fun onRaiseException(code: Int, msg: String?) {
                log.warn("iMin: error $code ${msg.orEmpty()}")
            }

            override fun onPrintResult(code: Int, msg: String?) {
                log.info("iMin: resultado $code ${msg.orEmpty()}")
            }
        }

    private val connection =
        object : ServiceConnection {
            override fun onServiceConnected(name: ComponentName?, binder: IBinder?) {
                val remote = INeoPrinterService.Stub.asInterface(binder)
                try {
                    fd = remote.initPrinter(context.packageName, callback)
                    service = remote
                    val version = remote.getServiceVersion(fd) ?: "versión desconocida"
                    log.info("Conectado al servicio de impresión de iMin ($version)")
                } catch (e: Exception) {
                    log.error("El servicio de impresión de iMin no respondió", e)
                    // Without a handle the binding is of no use: it is released so that the next
                    // connect() binds again.
                    synchronized(this@IminPrinter) {
                        context.unbindService(this)
                        bound = false
                    }
                }
                // Counted down even when initialization threw, so connect() returns null at once
                // instead of waiting out its timeout.
                connected.countDown()
            }

            override fun onServiceDisconnected(name: ComponentName?) {
                // Only the proxy is dropped; bound stays true because the system may reconnect the
                // same binding, which calls onServiceConnected again.
                service = null
                log.warn("Se perdió la conexión con el servicio de impresión de iMin")
            }

            override fun onBindingDied(name: ComponentName?) {
                service = null
                // Takes the same lock as connect(), so a concurrent connect either sees the old
                // binding or starts a new one after this unbind.
                synchronized(this@IminPrinter) {
                    context.unbindService(this)
                    bound = false
                }
            }
        }

    /**
     * True only when the iMin service package is present; this says nothing about whether binding
     * will succeed.
     */
    fun isInstalled(): Boolean =
        try {
            context.packageManager.getPackageInfo(SERVICE_PACKAGE, 0)
            true
        } catch (e: PackageManager.NameNotFoundException) {
            false
        }

    fun connect(timeoutMs: Long = CONNECT_TIMEOUT_MS): INeoPrinterService? {
        service?.let { return it }
        // The lock covers only the bind decision; the wait happens outside it, so onBindingDied,
        // which needs the lock, is not blocked by a waiting caller.
        val latch =
            synchronized(this) {
                if (!bound) {
                    // Cada nuevo intento de enlace espera su propia conexión.
                    connected = CountDownLatch(1)
                    val intent =
                        Intent(SERVICE_ACTION).setComponent(ComponentName(SERVICE_PACKAGE, SERVICE_CLASS))
                    bound =
                        try {
                            context.bindService(intent, connection, Context.BIND_AUTO_CREATE)
                        } catch (e: SecurityException) {
                            log.warn("iMin: no se permite conectar con su servicio de impresión (${e.message})")
                            false
                        }
                    if (!bound) {
                        // Android expects unbindService even when bindService returned false;
                        // runCatching absorbs the exception thrown when no binding was registered.
                        runCatching { context.unbindService(connection) }
                        return null
                    }
                }
                // When already bound, callers share the latch of the attempt in progress.
                connected
            }
        // The await result is ignored. On timeout service is still null, so null is returned. A
        // failed initPrinter also counts the latch down with service unset, giving null.
        latch.await(timeoutMs, TimeUnit.MILLISECONDS)
        return service
    }

    fun print(remote: INeoPrinterService, image: MonoImage, cut: Boolean) {
        // Every call in this job uses this one snapshot of the handle.
        val handle = fd
        // Only the no-paper and cover-open statuses abort with IOException; any other non-OK
        // status is logged and the job goes ahead.
        when (val status = remote.getPrinterStatus(handle)) {
            STATUS_OK -> Unit
            STATUS_NO_PAPER -> throw IOException("La impresora no tiene papel")
            STATUS_COVER_OPEN -> throw IOException("La tapa de la impresora está abierta")
            else -> log.info("iMin: estado de la impresora $status, se intenta imprimir igual")
        }
        // Commands are queued in the service buffer and committed by exitPrinterBuffer(handle,
        // true) only after every slice, the feed and the optional cut were sent.
        remote.enterPrinterBuffer(handle, true)
        try {
            var y = 0
            while (y < image.height) {
                // Sends the image in slices of at most BITMAP_ROWS rows; for example, a height of
                // 600 gives 256, 256 and 88.
                val rows = minOf(BITMAP_ROWS, image.height - y)
                val bitmap = image.toBitmap(y, rows)
                try {
                    remote.printBitmap(handle, bitmap, callback)
                } finally {
                    // Each slice bitmap is recycled even if printBitmap throws, so at most one
                    // slice is held at a time.
                    bitmap.recycle()
                }
                y += rows
            }
            remote.printAndFeedPaper(handle, FEED_DOTS)
            if (cut) remote.partialCut(handle)
            remote.exitPrinterBuffer(handle, true)
        } catch (e: Exception) {
            // Se cierra el buffer descartando lo encolado.
            runCatching { remote.exitPrinterBuffer(handle, false) }
            // Drops the dead proxy so the next connect() does not return it from its fast path.
            if (e is DeadObjectException) service = null
            throw IOException("El servicio de impresión de iMin falló: ${e.message ?: e.javaClass.simpleName}", e)
        }
    }

    /** Convierte una franja del empaquetado de vuelta a píxeles. */
    private fun MonoImage.toBitmap(y: Int, rows: Int): Bitmap {
        // Unpacks MSB-first: pixel x of a row is bit 7 - (x mod 8) of byte x / 8, so x = 10 reads
        // byte 1 with mask 0x20. Rows are read from absolute row y onward, and the bitmap is rows
        // high and widthDots wide.
        val pixels = IntArray(widthDots * rows)
        for (row in 0 until rows) {
            val rowOffset = (y + row) * bytesPerRow
            for (x in 0 until widthDots) {
                val on = (data[rowOffset + (x shr 3)].toInt() and (0x80 shr (x and 7))) != 0
                pixels[row * widthDots + x] = if (on) BLACK else WHITE
            }
        }
        return Bitmap.createBitmap(pixels, widthDots, rows, Bitmap.Config.ARGB_8888)
    }

    companion object {
        const val SERVICE_PACKAGE = "com.imin.printerservice"
        private const val SERVICE_ACTION = "$SERVICE_PACKAGE.NeoPrinterService"
        private const val SERVICE_CLASS = "$SERVICE_PACKAGE.core.ApiAdapterManager.NeoPrinterService"

        private const val CONNECT_TIMEOUT_MS = 3_000L

        /** Filas por cada bitmap enviado al servicio. */
        private const val BITMAP_ROWS = 256

        private const val STATUS_OK = 0
        private const val STATUS_NO_PAPER = 7
        private const val STATUS_COVER_OPEN = 3

        /** Avance para llegar a la línea de corte. */
        private const val FEED_DOTS = 100

        private const val BLACK = Color.BLACK
        private const val WHITE = Color.WHITE

        private val INNER_PRINTER_NAMES = setOf("innerprinter", "bluetoothprinter")

        /**
         * Matches names case-insensitively after trimming; a null name is not in the set and gives
         * false.
         */
        fun isInnerPrinterName(name: String?): Boolean =
            name?.trim()?.lowercase() in INNER_PRINTER_NAMES
    }
}
