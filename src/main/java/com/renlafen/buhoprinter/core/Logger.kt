package com.renlafen.buhoprinter.core

/**
 * Sink de logging del agente, abstraído para no acoplar la lógica a una
 * implementación concreta.
 *
 * Convención de niveles:
 *  - [info]  ciclo de vida y detalle de trabajos (solicitudes, éxitos).
 *  - [warn]  condiciones esperadas pero anómalas (p. ej. formato no soportado).
 *  - [error] fallos reales (excepciones, errores del driver de impresión).
 */
interface Logger {
    fun error(msg: String, t: Throwable? = null)
    fun info(msg: String)
    fun warn(msg: String)
}
