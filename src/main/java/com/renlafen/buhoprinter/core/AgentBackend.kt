package com.renlafen.buhoprinter.core

/** Backend de impresión nativo. */
interface AgentBackend {
    fun configure(config: TenantConfig)

    /** Perfil del tenant guardado, o null si aún no hay. */
    val tenant: TenantConfig?

    /** Impresoras visibles. */
    fun printers(): List<PrinterInfo>

    /** Imprime [pdf] en [printer]; [onResult] recibe null si salió bien o el mensaje de error. */
    fun print(printer: String, pdf: ByteArray, onResult: (error: String?) -> Unit)

    val version: String

    /** IP pública, o null. */
    fun publicIp(): String?

    /** La impresora dejó de imprimir el PDF que le mandamos. */
    fun onPrintError(printer: String, message: String)
}
