package com.renlafen.buhoprinter.core

/** Impresora tal como la ve el motor de impresión. */
data class PrinterInfo(val name: String, val isDefault: Boolean)
