/*
 * Holds one tenant's connection profile and round-trips it through JSON, using the same four
 * snake_case keys in toJson and fromJson. channel and isLocal are recomputed from the fields on
 * every access and are never serialized. fromJson reports malformed JSON, missing fields and an
 * out-of-range port all as IllegalArgumentException, so callers handle a single exception type.
 */
package com.renlafen.buhoprinter.core

import org.json.JSONException
import org.json.JSONObject

/**
 * Perfil de un tenant: puerto de Redis, FQDN, URL base de la API y token.
 */
data class TenantConfig(
    /** Puerto TCP de Redis. */
    val redisPort: Int,
    /** FQDN del tenant, sin protocolo: con él se forma el canal de impresión. */
    val fqdnTenant: String,
    /** URL base de la REST API. */
    val apiBaseUrl: String,
    /** Token de acceso a la REST API. */
    val apiToken: String,
) {
    /** Canal Redis de impresión: `impresion:$fqdnTenant`. */
    val channel: String get() = "impresion:$fqdnTenant"

    /** `true` si la URL base de la API usa `http://`. */
    val isLocal: Boolean get() = apiBaseUrl.startsWith("http://")

    /** Serializa a JSON; [fromJson] hace lo inverso. */
    fun toJson(): String = JSONObject()
        .put("redis_port", redisPort)
        .put("fqdn_tenant", fqdnTenant)
        .put("api_base_url", apiBaseUrl)
        .put("api_token", apiToken)
        .toString()

    companion object {
        /**
         * Lee el perfil desde JSON; cualquier campo ausente, JSON inválido o puerto
         * fuera de rango se rechaza con [IllegalArgumentException].
         */
        fun fromJson(json: String): TenantConfig {
            // JSONException can come from the constructor or from any getter; all of them are
            // wrapped below.
            try {
                val o = JSONObject(json)
                val port = o.getInt("redis_port")
                // A value such as 70000 fails here, while 0 passes. This IllegalArgumentException
                // is not a JSONException, so it propagates unwrapped.
                require(port in 0..65535) { "redis_port fuera de rango: $port" }
                return TenantConfig(
                    redisPort = port,
                    fqdnTenant = o.getString("fqdn_tenant"),
                    apiBaseUrl = o.getString("api_base_url"),
                    apiToken = o.getString("api_token"),
                )
            } catch (e: JSONException) {
                // If the JSON exception has no message, the fixed text is used instead.
                throw IllegalArgumentException(e.message ?: "JSON inválido", e)
            }
        }
    }
}
