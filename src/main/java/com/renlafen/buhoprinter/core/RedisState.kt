package com.renlafen.buhoprinter.core

/**
 * Estado de la suscripcion a Redis, para que la app pueda mostrarlo en la UI.
 * @param subscribed true cuando la conexion y el SUBSCRIBE del canal fueron exitosos.
 */
data class RedisState(val subscribed: Boolean, val detail: String)
