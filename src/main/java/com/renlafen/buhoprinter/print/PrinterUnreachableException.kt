package com.renlafen.buhoprinter.print

import java.io.IOException

/** No se pudo conectar con la impresora. */
class PrinterUnreachableException(message: String) : IOException(message)
