/*
 * Stores printer definitions as one JSON array string in private shared preferences. Every lookup
 * parses the whole list and every change rewrites it. When the stored list already has at most one
 * default entry, save and delete keep it that way and never leave a non-empty list without one.
 */
package com.renlafen.buhoprinter.print

import android.content.Context
import android.content.SharedPreferences

import org.json.JSONArray

/** Lista de impresoras guardadas en el teléfono. Si hay alguna, siempre queda
 *  exactamente una marcada como predeterminada. */
class PrinterStore(context: Context) {

    private val prefs: SharedPreferences = context.getSharedPreferences("printers", Context.MODE_PRIVATE)

    @Synchronized
    fun all(): List<PrinterDef> {
        val arr = JSONArray(prefs.getString(KEY, "[]"))
        return (0 until arr.length()).map { PrinterDef.fromJson(arr.getJSONObject(it)) }
    }

    fun byName(name: String) = all().firstOrNull { it.name == name }

    fun byId(id: String) = all().firstOrNull { it.id == id }

    /** Crea o reemplaza la impresora que lleva ese id. */
    @Synchronized
    fun save(printer: PrinterDef) {
        val others = all().filterNot { it.id == printer.id }
        // Example: saving a non-default printer into a list with no default makes it the default.
        // Saving a default printer clears the flag on every other entry.
        val keepDefault = printer.isDefault || others.none { it.isDefault }
        val adjusted = others.map { if (keepDefault) it.copy(isDefault = false) else it }
        // A replaced printer moves to the end of the list.
        write(adjusted + printer.copy(isDefault = keepDefault))
    }

    @Synchronized
    fun delete(id: String) {
        var remaining = all().filterNot { it.id == id }
        if (remaining.isNotEmpty() && remaining.none { it.isDefault }) {
            // Deleting the default promotes the first remaining entry.
            remaining = listOf(remaining[0].copy(isDefault = true)) + remaining.drop(1)
        }
        write(remaining)
    }

    private fun write(list: List<PrinterDef>) {
        val arr = JSONArray()
        list.forEach { arr.put(it.toJson()) }
        prefs.edit().putString(KEY, arr.toString()).apply()
    }

    private companion object {
        const val KEY = "list"
    }
}
