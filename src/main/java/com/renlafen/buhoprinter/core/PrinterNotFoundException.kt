/*
 * Error for an unknown printer that keeps the printer name for callers to read.
 */
package com.renlafen.buhoprinter.core

class PrinterNotFoundException(val printer: String) : Exception("Impresora '$printer' no encontrada")
