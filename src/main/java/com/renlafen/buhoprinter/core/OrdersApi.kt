package com.renlafen.buhoprinter.core

/**
 * Vista minima del cliente de la API que necesita el suscriptor.
 */
interface OrdersApi {
    /** Ordenes pendientes. */
    fun pending(): List<PrintOrder>

    /** Reporta el estado; devuelve true si la API lo registro. */
    fun updateStatus(id: Long, status: Int, error: String? = null): Boolean
}
