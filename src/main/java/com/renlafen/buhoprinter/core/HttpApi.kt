package com.renlafen.buhoprinter.core

import fi.iki.elonen.NanoHTTPD
import java.io.ByteArrayInputStream
import java.io.IOException
import java.net.ServerSocket
import java.util.Base64
import java.util.UUID
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLServerSocket
import org.json.JSONArray
import org.json.JSONObject

/**
 * API HTTPS del agente de impresión.
 *
 *  - GET  /status        → {"platform":"android","version":"...","port":N,"uptime_seconds":N,"printers_count":N, "public_ip": "..."}
 *  - GET  /printers      → [{"name":"...","is_default":bool}]
 *  - POST /print         → {"printer":"...","format":"pdf","data":"<base64>"}
 *  - GET  /jobs/{id}     → {"job_id":"...","status":"queued|printed|error","error":"..."}; admite ?wait=<seg>
 *  - POST /configure     → body = base64(JSON tenant) → persiste config vía [AgentBackend]
 *
 * Una petición cuyo Origin no es del tenant (ver [allowsOrigin]) se rechaza con 403. Las demás
 * respuestas añaden cabeceras CORS y se atiende el preflight `OPTIONS`,
 * incluida la cabecera Access-Control-Allow-Private-Network de PNA (Private Network Access).
 */
class HttpApi(
    private val port: Int,
    sslContext: SSLContext,
    private val backend: AgentBackend,
    private val log: Logger,
) : NanoHTTPD("127.0.0.1", port) {

    private val startedAt = System.nanoTime()

    /** Trabajos recientes por job_id; al superar [MAX_JOBS] se descarta el más antiguo. */
    private val jobs = object : LinkedHashMap<String, Job>() {
        override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, Job>?) = size > MAX_JOBS
    }

    /** Estado de un trabajo de impresión. `error` se rellena al cerrarlo (si falló). */
    private class Job {
        val done = CountDownLatch(1)
        @Volatile var error: String? = null
    }

    init {
        // Sockets SSL del servidor; se limitan los protocolos si alguno de los admitidos coincide.
        setServerSocketFactory(object : NanoHTTPD.ServerSocketFactory {
            override fun create(): ServerSocket {
                val socket = sslContext.serverSocketFactory.createServerSocket() as SSLServerSocket
                val protocols = socket.supportedProtocols.filter { it == "TLSv1.2" || it == "TLSv1.3" }
                if (protocols.isNotEmpty()) {
                    socket.enabledProtocols = protocols.toTypedArray()
                }
                socket.useClientMode = false
                return socket
            }
        })
    }

    override fun serve(session : NanoHTTPD.IHTTPSession) : NanoHTTPD.Response {
        var response : NanoHTTPD.Response
        val origin = session.headers["origin"]
        val allowed = origin == null || allowsOrigin(origin)
        try {
            response = if (allowed) route(session) else error(NanoHTTPD.Response.Status.FORBIDDEN, "Origen no permitido: $origin")
        } catch (e : Exception) {
            log.error("Error atendiendo ${session.method} ${session.uri}", e)
            response = error(NanoHTTPD.Response.Status.INTERNAL_ERROR, "Error interno: ${e.message}")
        }

        if (allowed) addCors(session, response)
        if (session.method != NanoHTTPD.Method.OPTIONS)
            log.info("${session.method} ${session.uri}${response.status.requestStatus}")

        return response
    }

    private fun route(session: NanoHTTPD.IHTTPSession): NanoHTTPD.Response {
        if (session.method == NanoHTTPD.Method.OPTIONS) {
            return empty(NanoHTTPD.Response.Status.OK)
        }
        when (session.uri.trimEnd('/')) {
            "/status" -> if (session.method == NanoHTTPD.Method.GET) return status() else return notAllowed()
            "/configure" -> if (session.method == NanoHTTPD.Method.POST) return configure(session) else return notAllowed()
            "/printers" -> if (session.method == NanoHTTPD.Method.GET) return printers() else return notAllowed()
            "/print" -> if (session.method == NanoHTTPD.Method.POST) return print(session) else return notAllowed()
        }

        if (session.uri.startsWith("/jobs/")) {
            if (session.method == NanoHTTPD.Method.GET) return job(session)
            return notAllowed()
        }

        return empty(NanoHTTPD.Response.Status.NOT_FOUND)
    }

    // GET /status → versión, puerto, uptime, nº de impresoras, IP pública y plataforma
    private fun status(): NanoHTTPD.Response {
        val count = try {
            backend.printers().size
        } catch (e: Exception) {
            0
        }
        return json(
            NanoHTTPD.Response.Status.OK,
            JSONObject()
                .put("version", backend.version)
                .put("port", port)
                .put("uptime_seconds", (System.nanoTime() - startedAt) / 1_000_000_000)
                .put("printers_count", count)
                .put("public_ip", backend.publicIp() ?: JSONObject.NULL)
                .put("platform", "android")
                .toString(),
        )
    }

    // GET /printers → lista las impresoras que reconoce el sistema
    // → [{ name, is_default: boolean }]
    private fun printers(): NanoHTTPD.Response {
        val list = try {
            backend.printers()
        } catch (e: Exception) {
            log.error("Error al listar impresoras", e)
            return error(NanoHTTPD.Response.Status.INTERNAL_ERROR, "No se pudo listar las impresoras: ${e.message}")
        }
        val arr = JSONArray()
        list.forEach { p ->
            arr.put(
                JSONObject()
                    .put("name", p.name)
                    .put("is_default", p.isDefault),
            )
        }
        return json(NanoHTTPD.Response.Status.OK, arr.toString())
    }

    // POST /print
    // Envía a cola un PDF
    // → { printer, format, data }
    // → { job_id: string, status: "queued" }
    private fun print(session: NanoHTTPD.IHTTPSession): NanoHTTPD.Response {
        val printer: String
        val format: String
        val dataB64: String
        try {
            val json = JSONObject(String(readBody(session), Charsets.UTF_8))
            printer = json.getString("printer")
            dataB64 = json.getString("data")
            format = json.getString("format")
        } 
        catch (e: BodyTooLargeException) {
            return error(NanoHTTPD.Response.Status.PAYLOAD_TOO_LARGE, e.message!!)
        } 
        catch (e: Exception) {
            return error(NanoHTTPD.Response.Status.BAD_REQUEST, "JSON inválido: ${e.message}")
        }

        // Solo se acepta pdf.
        if (format != "pdf") {
            log.warn("Formato '$format' rechazado para impresora '$printer'")
            return error(
                NanoHTTPD.Response.Status.BAD_REQUEST,
                "Formato '$format' no soportado. Solo se acepta 'pdf'",
            )
        }

        val bytes = try {
            Base64.getDecoder().decode(dataB64)
        } catch (e: IllegalArgumentException) {
            log.warn("Base64 inválido en solicitud para '$printer': ${e.message}")
            return error(NanoHTTPD.Response.Status.BAD_REQUEST, "Base64 inválido: ${e.message}")
        }
        if (bytes.isEmpty()) {
            return error(NanoHTTPD.Response.Status.BAD_REQUEST, "El PDF decodificado está vacío")
        }

        // Validar que la impresora llamada 'printer' existe en el sistema
        val exists = try {
            backend.printers().any { it.name == printer }
        } catch (e: Exception) {
            log.error("Error al listar impresoras", e)
            return error(NanoHTTPD.Response.Status.INTERNAL_ERROR, "No se pudo verificar la impresora: ${e.message}")
        }
        if (!exists) {
            log.warn("Impresora '$printer' no encontrada en el sistema")
            return error(NanoHTTPD.Response.Status.NOT_FOUND, "Impresora '$printer' no encontrada en el sistema")
        }

        // Encolar el trabajo. El backend avisa por callback al cerrarlo:
        // error=null si salió OK, texto del error si falló.
        val id = UUID.randomUUID().toString()
        log.info("Trabajo $id para '$printer' (${bytes.size} bytes)")
        val job = Job()
        synchronized(jobs) { jobs[id] = job }
        try {
            backend.print(printer, bytes) { error ->
                job.error = error
                job.done.countDown()
                if (error != null) {
                    log.error("Trabajo $id: error de impresión: $error")
                    backend.onPrintError(printer, error)
                }
            }
        } catch (e: PrinterNotFoundException) {
            synchronized(jobs) { jobs.remove(id) }
            return error(NanoHTTPD.Response.Status.NOT_FOUND, "Impresora '${e.printer}' no encontrada")
        } catch (e: Exception) {
            synchronized(jobs) { jobs.remove(id) }
            val msg = e.message ?: e.javaClass.simpleName
            log.error("Trabajo $id: error de impresión: $msg")
            backend.onPrintError(printer, msg)
            return error(NanoHTTPD.Response.Status.INTERNAL_ERROR, "Error del driver: $msg")
        }
        log.info("Trabajo $id aceptado")
        return json(
            NanoHTTPD.Response.Status.OK,
            JSONObject().put("job_id", id).put("status", "queued").toString(),
        )
    }

    // GET /jobs/{id} → { job_id: string, status: string ["queued|printed|error"], error: string }
    private fun job(session: NanoHTTPD.IHTTPSession): NanoHTTPD.Response {
        val id = session.uri.removePrefix("/jobs/").trimEnd('/')
        val job = synchronized(jobs) { jobs[id] }
            ?: return error(NanoHTTPD.Response.Status.NOT_FOUND, "Trabajo '$id' no encontrado")
        // ?wait=<seg>: long-poll — bloquea hasta cerrarse o agotarse (cap: 25 s).
        val wait = session.parameters["wait"]?.firstOrNull()?.toLongOrNull()?.coerceIn(0L, MAX_WAIT_SECONDS) ?: 0L
        if (wait > 0) job.done.await(wait, TimeUnit.SECONDS)
        val out = JSONObject().put("job_id", id)
        val err = job.error
        when {
            job.done.count > 0 -> out.put("status", "queued")
            err != null -> out.put("status", "error").put("error", err)
            else -> out.put("status", "printed")
        }
        return json(NanoHTTPD.Response.Status.OK, out.toString())
    }

    // POST /configure → config de tenant para el agente
    // body = base64(JSON tenant) → persiste vía [AgentBackend.configure]
    private fun configure(session: NanoHTTPD.IHTTPSession): NanoHTTPD.Response {
        val body = try {
            readBody(session).toString(Charsets.UTF_8).trim()
        } catch (e: BodyTooLargeException) {
            return error(NanoHTTPD.Response.Status.PAYLOAD_TOO_LARGE, e.message!!)
        }
        if (body.isEmpty()) return error(NanoHTTPD.Response.Status.BAD_REQUEST, "Body vacío")
        val json = try {
            Base64.getDecoder().decode(body).toString(Charsets.UTF_8)
        } catch (e: IllegalArgumentException) {
            log.warn("POST /configure: base64 inválido: ${e.message}")
            return error(NanoHTTPD.Response.Status.BAD_REQUEST, "Base64 inválido: ${e.message}")
        }
        val config = try {
            TenantConfig.fromJson(json)
        } catch (e: IllegalArgumentException) {
            log.warn("POST /configure: JSON inválido: ${e.message}")
            return error(NanoHTTPD.Response.Status.BAD_REQUEST, "JSON inválido: ${e.message}")
        }
        
        log.info("Configuración de tenant recibida (${config.fqdnTenant}:${config.redisPort})")
        return try {
            backend.configure(config)
            json(NanoHTTPD.Response.Status.OK, JSONObject().put("ok", true).toString())
        } catch (e: Exception) {
            log.error("No se pudo guardar la config de tenant", e)
            error(NanoHTTPD.Response.Status.INTERNAL_ERROR, "No se pudo guardar la config: ${e.message}")
        }
    }

    /** Lee el cuerpo según Content-Length, con un límite de [MAX_BODY_BYTES]. */
    private fun readBody(session: NanoHTTPD.IHTTPSession): ByteArray {
        val length = session.headers["content-length"]?.trim()?.toLongOrNull() ?: 0L
        if (length > MAX_BODY_BYTES) throw BodyTooLargeException("El cuerpo supera los 32 MB")
        val size = length.toInt()
        val buffer = ByteArray(size)
        var offset = 0
        while (offset < size) {
            val read = session.inputStream.read(buffer, offset, size - offset)
            if (read < 0) throw IOException("La petición se cortó antes de terminar")
            offset += read
        }
        return buffer
    }

    private class BodyTooLargeException(message: String) : IOException(message)

    // --- Utilidades -----------------------------------------------------------

    private fun json(status: NanoHTTPD.Response.Status, body: String): NanoHTTPD.Response {
        val bytes = body.toByteArray(Charsets.UTF_8)
        return newFixedLengthResponse(status, "application/json", ByteArrayInputStream(bytes), bytes.size.toLong())
    }

    private fun error(status: NanoHTTPD.Response.Status, message: String): NanoHTTPD.Response =
        json(status, JSONObject().put("error", message).toString())

    private fun empty(status: NanoHTTPD.Response.Status): NanoHTTPD.Response =
        newFixedLengthResponse(status, MIME_PLAINTEXT, "")

    private fun notAllowed(): NanoHTTPD.Response = empty(NanoHTTPD.Response.Status.METHOD_NOT_ALLOWED)

    /**
     * Sin tenant, cualquier página (la web app hace así el primer POST /configure); con tenant,
     * solo `https://<fqdn_tenant>` y el origen de su `api_base_url`.
     */
    private fun allowsOrigin(origin: String): Boolean {
        val tenant = backend.tenant ?: return true
        return origin.equals("https://${tenant.fqdnTenant}", ignoreCase = true) ||
            "${tenant.apiBaseUrl}/".startsWith("$origin/", ignoreCase = true)
    }

    /**
     * CORS: se devuelve el Origin recibido, ya permitido, (o "*" si no hay) y, en el preflight
     * `OPTIONS`, los métodos, cabeceras y la cabecera de PNA.
     */
    private fun addCors(session: NanoHTTPD.IHTTPSession, response: NanoHTTPD.Response) {
        val headers = session.headers
        val origin = headers["origin"] ?: "*"
        response.addHeader("Access-Control-Allow-Origin", origin)
        response.addHeader("Vary", "Origin")
        if (session.method == NanoHTTPD.Method.OPTIONS) {
            response.addHeader("Access-Control-Allow-Methods", "GET, POST, PUT, PATCH, DELETE, OPTIONS")
            response.addHeader("Access-Control-Allow-Headers", headers["access-control-request-headers"] ?: "*")
            response.addHeader("Access-Control-Max-Age", "3600")
            // PNA: permitir peticiones desde páginas públicas hacia la red privada.
            if (headers["access-control-request-private-network"] == "true") {
                response.addHeader("Access-Control-Allow-Private-Network", "true")
            }
        }
    }

    companion object {
        /** Puertos candidatos del servidor. */
        val PORTS = intArrayOf(8181, 8282, 8383, 8484)

        private const val MAX_BODY_BYTES = 32L shl 20 // 32 MB
        private const val MAX_JOBS = 200
        private const val MAX_WAIT_SECONDS = 25L
    }

    override fun useGzipWhenAccepted(r: NanoHTTPD.Response): Boolean = false
}
