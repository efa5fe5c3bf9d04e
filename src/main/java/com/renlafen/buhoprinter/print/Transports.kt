/*
 * Sends an EscPosJob to a saved printer according to its type: a raw TCP socket, a Bluetooth
 * RFCOMM serial socket, or USB bulk transfers. The network and Bluetooth paths return the connect
 * time in milliseconds, and USB returns 0. Bluetooth writes are paced against the times the job
 * reports through sendAt and printSeconds, and the socket stays open until the estimated print
 * end. btInsecure records, in memory only, which Bluetooth addresses last connected in insecure
 * mode, so that mode is tried first.
 */
package com.renlafen.buhoprinter.print

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothSocket
import android.content.Context
import android.content.pm.PackageManager
import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbEndpoint
import android.hardware.usb.UsbInterface
import android.hardware.usb.UsbManager
import android.os.Build
import android.os.SystemClock

import com.renlafen.buhoprinter.core.EscPosJob

import java.io.IOException
import java.net.InetSocketAddress
import java.net.Socket
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

/** Envía el trabajo a la impresora por la conexión que tenga guardada. */
object Transports {

    /** Devuelve los milisegundos que tardó establecer la conexión; por USB
     *  siempre devuelve 0. */
    fun send(context: Context, printer: PrinterDef, job: EscPosJob): Long = when (printer.type) {
        PrinterDef.TYPE_NET -> sendNetwork(printer, job.data)
        PrinterDef.TYPE_BT -> sendBluetooth(context, printer, job)
        PrinterDef.TYPE_USB -> { sendUsb(context, printer, job.data); 0L }
        else -> throw IOException("Tipo de conexión desconocido: ${printer.type}")
    }

    /** Bytes por transferencia bulk USB. */
    private const val CHUNK = 4096

    // ── Red (TCP) ─────────────────────────────────────────────────────────

    private fun sendNetwork(printer: PrinterDef, data: ByteArray): Long =
        Socket().use { socket ->
            val t0 = SystemClock.elapsedRealtime()
            try {
                // Connect timeout is 5 s. Any connect failure becomes PrinterUnreachableException,
                // and the original exception is not attached.
                socket.connect(InetSocketAddress(printer.host, printer.port), 5000)
            } catch (e: Exception) {
                throw PrinterUnreachableException(
                    "No se pudo conectar a ${printer.host}:${printer.port}. ¿Está encendida y en la misma red?"
                )
            }
            val connectTime = SystemClock.elapsedRealtime() - t0
            socket.soTimeout = 15000
            val out = socket.getOutputStream()
            out.write(data)
            out.flush()
            // Cierra la mitad de envío para marcar el final de los datos.
            socket.shutdownOutput()
            // This is the value of the use block, so the socket is closed before the time is
            // returned.
            connectTime
        }

    // ── Bluetooth SPP (RFCOMM) ────────────────────────────────────────────

    // UUID del perfil de puerto serie (SPP).
    private val SPP: UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB")

    // Bytes por escritura en Bluetooth.
    private const val BT_CHUNK = 512
    private const val BT_BUFFER = 4096

    // Direcciones cuyo modo de conexión (sin seguridad) funcionó. Solo se
    // guarda en memoria.
    private val btInsecure: MutableSet<String> = ConcurrentHashMap.newKeySet<String>()

    /**
     * Below API 31 (Android 12) there is no BLUETOOTH_CONNECT runtime permission, so the check
     * passes.
     */
    fun hasBluetoothPermission(context: Context) =
        Build.VERSION.SDK_INT < Build.VERSION_CODES.S ||
        context.checkSelfPermission("android.permission.BLUETOOTH_CONNECT") ==
            PackageManager.PERMISSION_GRANTED

    /** Nombre legible (p. ej. "POS58 Printer") o, si no se puede saber, la etiqueta guardada. */
    fun bluetoothName(context: Context, printer: PrinterDef): String {
        if (hasBluetoothPermission(context)) {
            try {
                // A missing adapter, a null name or any exception falls through to the stored
                // label.
                context.getSystemService(BluetoothManager::class.java)
                    ?.adapter?.getRemoteDevice(printer.btAddress)?.name?.let { return it }
            } catch (_: Exception) {}
        }
        return printer.deviceLabel
    }

    /** Devuelve los milisegundos que se tardó en conectar. */
    private fun sendBluetooth(context: Context, printer: PrinterDef, job: EscPosJob): Long {
        if (!hasBluetoothPermission(context))
            throw IOException("Falta el permiso de Bluetooth: abre BuhoPrinter y concédelo")

        val adapter = context.getSystemService(BluetoothManager::class.java)?.adapter
            ?: throw IOException("Este equipo no tiene Bluetooth")

        if (!adapter.isEnabled)
            throw IOException("El Bluetooth está apagado")

        val device = adapter.getRemoteDevice(printer.btAddress)

        // Detiene la búsqueda de dispositivos antes de conectar.
        try { adapter.cancelDiscovery() } catch (_: SecurityException) {}

        val t0 = SystemClock.elapsedRealtime()
        // Addresses not in the set are tried in secure mode first.
        val wasInsecure = printer.btAddress in btInsecure
        val socket = try {
            connectRfcomm(device, wasInsecure)
        } catch (firstContact: IOException) {
            try {
                // The set is updated only when the second mode succeeds, so the next send starts
                // with the mode that worked.
                connectRfcomm(device, !wasInsecure).also {
                    // Funcionó por el otro modo: se recuerda para la próxima vez.
                    if (wasInsecure) btInsecure.remove(printer.btAddress)
                    else btInsecure.add(printer.btAddress)
                }
            } catch (alsoFailed: IOException) {
                // Uses the address when no label is stored.
                val name = printer.deviceLabel.ifEmpty { printer.btAddress }
                throw PrinterUnreachableException(
                    "No se pudo conectar por Bluetooth a ${name}. ¿Está encendida y cerca?"
                )
            }
        }
        // Includes the time spent on a failed first attempt.
        val connectTime = SystemClock.elapsedRealtime() - t0

        socket.use { s ->
            val out = s.outputStream
            val data = job.data

            val rowsPerSecond = printer.rowsPerSecond
            // Baseline for all pacing deadlines, taken after the connection is open.
            val clock = SystemClock.elapsedRealtime()

            // Cada bloque se envía al ritmo al que la impresora va imprimiendo.
            var offset = 0
            while (offset < data.size) {
                val n = minOf(BT_CHUNK, data.size - offset)
                // The sendAt result is treated as seconds after the baseline. Example: 1.25 gives
                // a deadline of clock + 1250 ms.
                val deadline = clock + (job.sendAt(offset + n, BT_BUFFER, rowsPerSecond) * 1000).toLong()
                // A chunk whose deadline has already passed is written at once, so a late sender
                // catches up.
                sleepUntil(deadline)
                out.write(data, offset, n)
                out.flush()
                offset += n
            }

            // Espera a que la impresora termine de imprimir antes de cerrar el socket.
            sleepUntil(clock + (job.printSeconds(rowsPerSecond) * 1000).toLong() + 500)
        }
        // Reached only after the wait for the estimated print end plus 500 ms, and after the
        // socket is closed.
        return connectTime
    }

    /** Conecta por RFCOMM y deja el socket listo, o lanza si no responde. */
    private fun connectRfcomm(device: BluetoothDevice, insecure: Boolean): BluetoothSocket {
        val socket = if (insecure) device.createInsecureRfcommSocketToServiceRecord(SPP)
                     else device.createRfcommSocketToServiceRecord(SPP)
        try {
            socket.connect()
        } catch (e: IOException) {
            // Closes the failed socket before rethrowing so a retry in the other mode starts with
            // a new socket.
            try { socket.close() } catch (_: IOException) {}
            throw e
        }
        return socket
    }

    private fun sleepUntil(time: Long) {
        val ms = time - SystemClock.elapsedRealtime()
        // A deadline that has already passed gives zero or negative ms and no sleep.
        if (ms > 0) Thread.sleep(ms)
    }

    // ── USB ───────────────────────────────────────────────────────────────

    fun findUsbDevice(context: Context, printer: PrinterDef): UsbDevice? {
        val manager = context.getSystemService(UsbManager::class.java) ?: return null
        // Matches only on vendor and product id. With two identical printers attached, the first
        // one that deviceList returns is used.
        return manager.deviceList?.values?.firstOrNull {
            it.vendorId == printer.usbVendorId && it.productId == printer.usbProductId
        }
    }

    private fun sendUsb(context: Context, printer: PrinterDef, data: ByteArray) {
        val manager = context.getSystemService(UsbManager::class.java)
            ?: throw IOException("Este equipo no admite USB")
        val device = findUsbDevice(context, printer)
            ?: throw IOException("La impresora USB no está conectada")
        if (!manager.hasPermission(device))
            throw IOException("Falta el permiso USB: abre BuhoPrinter y acepta el acceso a la impresora")

        // Localiza el endpoint bulk de salida, prefiriendo la interfaz de
        // clase impresora (7) si existe.
        val (usbInterface, endpoint) = findBulkOut(device)
            ?: throw IOException("El dispositivo USB no parece una impresora")

        val connection = manager.openDevice(device)
            ?: throw IOException("No se pudo abrir la impresora USB")
        try {
            // Passing true asks Android to detach any kernel driver bound to the interface.
            if (!connection.claimInterface(usbInterface, true))
                throw IOException("La impresora USB está ocupada")
            var offset = 0
            while (offset < data.size) {
                val chunk = minOf(CHUNK, data.size - offset)
                // The 10 s timeout is per chunk. A transfer may send fewer bytes than requested,
                // so offset advances by the count actually sent.
                val sent = connection.bulkTransfer(endpoint, data, offset, chunk, 10000)
                // Zero or a negative result (failure) aborts the loop, so it cannot spin without
                // progress.
                if (sent <= 0) throw IOException("La impresora USB dejó de responder")
                offset += sent
            }
            connection.releaseInterface(usbInterface)
        } finally {
            // The connection is closed even when a transfer throws. The interface is released
            // explicitly only on success.
            connection.close()
        }
    }

    private fun findBulkOut(device: UsbDevice): Pair<UsbInterface, UsbEndpoint>? {
        // las interfaces de clase impresora primero
        val interfaces = (0 until device.interfaceCount).map { device.getInterface(it) }
            .sortedByDescending { it.interfaceClass == UsbConstants.USB_CLASS_PRINTER }
        for (iface in interfaces) {
            for (i in 0 until iface.endpointCount) {
                val ep = iface.getEndpoint(i)
                if (ep.type == UsbConstants.USB_ENDPOINT_XFER_BULK &&
                    ep.direction == UsbConstants.USB_DIR_OUT) {
                    // The first bulk OUT endpoint found wins. Interfaces with no such endpoint are
                    // skipped.
                    return iface to ep
                }
            }
        }
        // Null makes sendUsb report that the device does not look like a printer.
        return null
    }
}
