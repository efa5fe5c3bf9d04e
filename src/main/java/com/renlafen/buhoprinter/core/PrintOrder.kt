/*
 * Turns one JSON order with keys id, name_printer and pdf_b64 into a typed value; the PDF stays as
 * base64 text.
 */
package com.renlafen.buhoprinter.core

import org.json.JSONException
import org.json.JSONObject

/** Una orden de impresión: id, impresora destino y el PDF en base64. */
data class PrintOrder(val id: Long, val namePrinter: String, val pdfB64: String) {
    companion object {
        /**
         * Throws JSONException when a key is missing or has the wrong type.
         */
        @Throws(JSONException::class)
        fun fromJson(o: JSONObject): PrintOrder = PrintOrder(
            o.getLong("id"),
            o.getString("name_printer"),
            o.getString("pdf_b64")
        )
    }
}
