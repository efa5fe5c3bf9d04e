package com.renlafen.buhoprinter.core

import org.json.JSONArray
import org.json.JSONObject
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL

/**
 * Cliente HTTP mínimo.
 * Errores de red: GET tira IOException; PUT devuelve false.
 */
class ApiClient(
    baseUrl: String,
    private val token: String,
    private val log: Logger,
) : OrdersApi {
    private val baseUrl = baseUrl.trimEnd('/')

    /** IOException si la red o el servidor fallan. */
    override fun pending(): List<PrintOrder> {
        val conn = open("$baseUrl/api/print-orders/pending", "GET")
        try {
            val code = conn.responseCode
            if (code !in 200..299) throw IOException("GET /pending respondió $code")
            val body = conn.inputStream.use { it.readBytes().toString(Charsets.UTF_8) }
            val arr = try {
                JSONArray(body)
            } catch (e: Exception) {
                throw IOException("GET /pending devolvió algo que no es una lista: ${e.message}")
            }
            return (0 until arr.length()).map { PrintOrder.fromJson(arr.getJSONObject(it)) }
        } catch (e: IOException) {
            throw e
        } catch (e: Exception) {
            throw IOException("GET /pending: ${e.message}", e)
        } finally {
            conn.disconnect()
        }
    }

    /** Ante fallo devuelve false. */
    override fun updateStatus(id: Long, status: Int, error: String?): Boolean {
        return try {
            val conn = open("$baseUrl/api/print-orders/$id", "PUT")
            try {
                conn.doOutput = true
                conn.setRequestProperty("Content-Type", "application/json")
                val payload = JSONObject().put("status", status).apply {
                    if (error != null) put("error", error)
                }
                conn.outputStream.use { it.write(payload.toString().toByteArray()) }
                val code = conn.responseCode
                if (code !in 200..299) log.warn("PUT /print-orders/$id respondió $code")
                code in 200..299
            } finally {
                conn.disconnect()
            }
        } catch (e: Exception) {
            log.warn("PUT /print-orders/$id: ${e.message}")
            false
        }
    }

    private fun open(url: String, method: String): HttpURLConnection {
        val conn = URL(url).openConnection() as HttpURLConnection
        conn.requestMethod = method
        conn.connectTimeout = TIMEOUT_MS
        conn.readTimeout = TIMEOUT_MS
        conn.setRequestProperty("Authorization", "Bearer $token")
        conn.setRequestProperty("Accept", "application/json")
        return conn
    }

    private companion object {
        const val TIMEOUT_MS = 15_000
    }
}
