package com.renlafen.buhoprinter.core

/** Backend de impresión nativo. */
interface AgentBackend {
    fun configure(config: TenantConfig)

    /** Impresoras visibles. */
    fun printers(): List<PrinterInfo>

    /** Imprime [pdf] en [printer]; [onResult] se invoca con el resultado. */
    fun print(printer: String, pdf: ByteArray, onResult: (result: String) -> Unit)

    val version: String

    /** IP pública, o null. */
    fun publicIp(): String?

    /** La impresora dejó de imprimir el PDF que le mandamos. */
    fun onPrintError(printer: String, message: String)
}
