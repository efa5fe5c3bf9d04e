/*
 * Holds one stored printer: type decides which connection fields matter (host and port, btAddress,
 * or USB vendor and product ids), and the other fields are left at their defaults. From these it
 * derives a paper rate, a key for the physical device and a one-line label. rowsPerSecond
 * multiplies the speed's mm per second by 8; "normal" gives 120 × 8 = 960, and an unknown speed is
 * treated as normal. toJson writes every field, including id, so fromJson gives back the same
 * identity, filling in defaults for missing optional keys.
 */
package com.renlafen.buhoprinter.print

import org.json.JSONObject
import java.util.UUID

/** Una impresora guardada, por red, Bluetooth o USB. */
data class PrinterDef(
    val id: String = UUID.randomUUID().toString(),
    val name: String,
    val type: String,                       // net | bt | usb
    val host: String = "",
    val port: Int = 9100,
    val btAddress: String = "",
    val usbVendorId: Int = 0,
    val usbProductId: Int = 0,
    val deviceLabel: String = "",
    val dots: Int = DOTS_80MM,              // 384 = 58 mm, 576 = 80 mm
    val cut: Boolean = true,
    val isDefault: Boolean = false,
    val speed: String = SPEED_NORMAL    // fast | normal | safe
) {
    /** Filas de puntos por segundo: mm por segundo de la velocidad, por 8. */
    val rowsPerSecond: Double
        get() = SPEEDS.getOrElse(speed) { SPEEDS.getValue(SPEED_NORMAL) } * 8.0

    /**
     * Clave estable del aparato físico (no depende del nombre que le pusiste).
     * La usamos para que el candado se comparta: si una térmica está
     * registrada como dos impresoras, sus trabajos igual se turnan en vez de
     * cruzarse.
     */
    val deviceKey: String
        get() = when (type) {
            // Trimming and lowercasing make "Printer.local " and "printer.local" share a key. The
            // port stays part of it, so two ports on one host are separate devices.
            TYPE_NET -> "net:${host.trim().lowercase()}:$port"
            // Uppercasing makes addresses that differ only in letter case map to the same device
            // lock.
            TYPE_BT  -> "bt:${btAddress.uppercase()}"
            else     -> "usb:$usbVendorId:$usbProductId"
        }

    /** Línea corta para mostrar en listas. */
    fun summary(): String {
        val via = when (type) {
            TYPE_NET -> "Red · $host:$port"
            TYPE_BT  -> "Bluetooth · ${deviceLabel.ifEmpty { btAddress }}"
            else     -> "USB · ${deviceLabel.ifEmpty { "%04x:%04x".format(usbVendorId, usbProductId) }}"
        }
        // A width other than 384 or 576 shows its raw count, for example 512 becomes "512 puntos".
        val width = when (dots) {
            DOTS_58MM -> "58 mm"
            DOTS_80MM -> "80 mm"
            else      -> "$dots puntos"
        }
        return "$via · $width"
    }

    /**
     * The key names must match those read in fromJson, or stored printers lose fields on reload.
     */
    fun toJson(): JSONObject = JSONObject()
        .put("id", id).put("name", name).put("type", type)
        .put("host", host).put("port", port).put("btAddress", btAddress)
        .put("usbVendorId", usbVendorId).put("usbProductId", usbProductId)
        .put("deviceLabel", deviceLabel).put("dots", dots)
        .put("speed", speed)
        .put("cut", cut).put("isDefault", isDefault)

    companion object {
        const val TYPE_NET = "net"
        const val TYPE_BT = "bt"
        const val TYPE_USB = "usb"

        const val DOTS_58MM = 384
        const val DOTS_80MM = 576

        const val SPEED_FAST = "fast"
        const val SPEED_NORMAL = "normal"
        const val SPEED_SAFE = "safe"

        /** mm de papel por segundo de cada velocidad. */
        val SPEEDS = mapOf(SPEED_FAST to 250, SPEED_NORMAL to 120, SPEED_SAFE to 60)

        // getString makes id, name and type required and throws JSONException if any is missing.
        // The opt* calls fall back to defaults instead. A speed not in SPEEDS, for example
        // "turbo", is stored as normal.
        fun fromJson(o: JSONObject): PrinterDef = PrinterDef(
            id = o.getString("id"),
            name = o.getString("name"),
            type = o.getString("type"),
            host = o.optString("host"),
            port = o.optInt("port", 9100),
            btAddress = o.optString("btAddress"),
            usbVendorId = o.optInt("usbVendorId"),
            usbProductId = o.optInt("usbProductId"),
            deviceLabel = o.optString("deviceLabel"),
            dots = o.optInt("dots", DOTS_80MM),
            cut = o.optBoolean("cut", true),
            isDefault = o.optBoolean("isDefault", false),
            speed = o.optString("speed", SPEED_NORMAL).takeIf { it in SPEEDS } ?: SPEED_NORMAL
        )
    }
}
