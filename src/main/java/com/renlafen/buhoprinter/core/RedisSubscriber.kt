/*
 * Keeps one daemon thread subscribed to the tenant's Redis channel. Each published message is
 * parsed into a PrintOrder and handed to a single-thread queue for its printer, which decodes the
 * PDF, prints it and reports the status to OrdersApi. After every connect attempt, successful or
 * not, the pending orders are pulled from the API and go through the same process path, so orders
 * missed while disconnected are still handled. The maps recent, unreported, inProgress and queues
 * are all guarded by the lock object state. Together they let a redelivered order be dropped, or
 * have only its status report retried, instead of printing it twice.
 */
package com.renlafen.buhoprinter.core

import java.io.IOException
import java.net.InetSocketAddress
import java.net.Socket
import java.util.Base64
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.RejectedExecutionException

import org.json.JSONObject

/**
 * Escucha el canal Redis del tenant (SUBSCRIBE) y mantiene la conexion viva:
 * reintenta cada [reconnectMillis] ante cortes y drena al (re)conectar las
 * ordenes que hayan quedado pendientes. Cada mensaje trae la orden completa
 * (el JSON de [PrintOrder]).
 */
class RedisSubscriber(
    private val config: TenantConfig,
    private val redisUser: String,
    private val redisPassword: String,
    private val api: OrdersApi,
    /** Envia el PDF (bytes decodificados del base64) a la impresora indicada. */
    private val print: (printerName: String, pdf: ByteArray) -> Unit,
    private val log: Logger,
    /** Se llama al conectar/suscribir ([RedisState.subscribed]) y al caer. Corre en el hilo del suscriptor: si actualiza la UI, postear al hilo UI. */
    private val onState: (RedisState) -> Unit = {},
    private val reconnectMillis: Long = 5000L,
    private val idleMillis: Int = 10000
) {
    // Written by stop() on the caller's thread and read by the loop thread, hence volatile.
    @Volatile private var stopped = false
    // Published so stop() can close the socket to break a blocking read in listen; it is null
    // between connections.
    @Volatile private var connection: RespConnection? = null
    private var thread: Thread? = null

    /** Ordenes ya impresas (id -> momento), para no imprimir dos veces un reenvio de Redis pub/sub. */
    private val recent = LinkedHashMap<Long, Long>()
    /** Ordenes cuyo resultado no se pudo reportar a la API, con su estado, para reintentar el REPORTE sin re-imprimir. */
    private val unreported = LinkedHashMap<Long, Int>()
    /** Ordenes con impresion en curso, para descartar dobles entregas mientras imprime. */
    private val inProgress = HashSet<Long>()
    // One lock for recent, unreported, inProgress and queues; the two lastXWarn fields are touched
    // only from the loop thread.
    private val state = Any()

    /**
     * Cola de impresion POR IMPRESORA: las ordenes de la misma impresora se
     * completan una por una (en orden de llegada), pero las de DISTINTAS
     * impresoras se imprimen en paralelo. Hilos daemon.
     */
    private val queues = HashMap<String, ExecutorService>()

    /** Ultimo aviso de la suscripcion Redis; se registra solo cuando cambia. */
    private var lastRedisWarn: String? = null

    /** Ultimo aviso al consultar pendientes; se registra solo cuando cambia. */
    private var lastPendingWarn: String? = null

    fun start() {
        log.info("Iniciando suscripción Redis (tenant ${config.fqdnTenant})")
        thread = Thread({ loop() }, "buhoprinter-redis").apply { isDaemon = true; start() }
    }

    // The flag is set first so the loop sees it, then the socket is closed and the reconnect sleep
    // interrupted; shutdown() still lets orders already queued finish.
    fun stop() {
        stopped = true
        connection?.close()
        thread?.interrupt()
        synchronized(state) { queues.values.forEach { it.shutdown() } }
    }

    // Each pass connects, drains pending orders, listens until failure, closes, then waits
    // reconnectMillis; a failed connect still drains and then waits.
    private fun loop() {
        while (!stopped) {
            var conn: RespConnection? = null
            try {
                conn = connect()
                connection = conn
                // Si stop() llego mientras connect() corria, su close() ya paso:
                // se cierra aqui para no dejar la conexion abierta.
                if (stopped) conn.close()
                // Clearing this makes the next failure log again even if its message repeats an
                // earlier one.
                lastRedisWarn = null
                log.info("Suscrito a Redis (${config.channel}): esperando trabajos")
                onState(RedisState(true, "Suscrito a ${config.channel}"))
            } catch (e: Exception) {
                warnRedis(e)
            }

            // Ordenes que quedaron pendientes mientras no habia suscripcion.
            if (!stopped) drainPending()

            // conn stays null when connect failed, so listening is skipped and only the wait
            // remains.
            if (conn != null) {
                try {
                    if (!stopped) listen(conn)
                } catch (e: Exception) {
                    if (!stopped) warnRedis(e)
                } finally {
                    conn.close()
                    connection = null
                }
            }
            if (stopped) break
            try {
                Thread.sleep(reconnectMillis)
            } catch (e: InterruptedException) {
                // An interrupt from stop() ends the loop during the wait instead of sleeping the
                // full interval.
                break
            }
        }
    }

    private fun connect(): RespConnection {
        // A local config uses loopback on the default Redis port with no AUTH; otherwise the
        // tenant FQDN and configured port are used with AUTH.
        val (host, port) = if (config.isLocal) "127.0.0.1" to 6379 else config.fqdnTenant to config.redisPort
        val socket = Socket()
        try {
            socket.connect(InetSocketAddress(host, port), CONNECT_TIMEOUT_MS)
            socket.keepAlive = true
            // Bounds each blocking read to idleMillis so a silent channel cannot block the thread
            // forever.
            socket.soTimeout = idleMillis
            val conn = RespConnection(socket)
            if (!config.isLocal) {
                try {
                    conn.command("AUTH", redisUser, redisPassword)
                } catch (e: IOException) {
                    // Rewrapped so the log names the rejected user.
                    throw IOException("Redis rechazó el usuario $redisUser: ${e.message}")
                }
            }
            conn.command("SUBSCRIBE", config.channel)
            return conn
        } catch (e: Exception) {
            // Any failure, including on SUBSCRIBE, closes the socket before rethrowing so no
            // half-open connection is left.
            try {
                socket.close()
            } catch (closeError: IOException) {
            }
            throw e
        }
    }

    // Returns normally only when stopped; otherwise it ends by exception, which loop logs before
    // reconnecting.
    private fun listen(conn: RespConnection) {
        var pinged = false
        while (!stopped) {
            val resp = conn.readOrIdle()
            if (resp === RespConnection.IDLE) {
                // Canal mudo: un PING confirma que la conexion sigue viva.
                if (pinged) throw IOException("Redis no responde")
                pinged = true
                conn.send("PING")
                continue
            }
            // Any reply, including the PING answer, resets the check.
            pinged = false
            // Respuesta a un PING u otra confirmación suelta: se ignora.
            if (resp !is List<*>) continue
            // ["message", "canal", "<orden JSON>"]
            if (resp.size < 3 || resp[0] != "message") continue
            val payload = resp[2] as? String ?: continue
            // A malformed order is only logged, and the subscription keeps running.
            val order = try {
                PrintOrder.fromJson(JSONObject(payload))
            } catch (e: Exception) {
                log.warn("Mensaje de Redis inválido: ${e.message}")
                continue
            }
            process(order)
        }
    }

    /** Toma las ordenes pendientes y las manda a process, igual que si Redis las hubiera entregado. */
    private fun drainPending() {
        // A failed query is logged only when its message differs from the last one, and the pass
        // ends; the next reconnect pass tries again.
        val orders = try {
            api.pending().also { lastPendingWarn = null }
        } catch (e: Exception) {
            val msg = e.message ?: e.javaClass.simpleName
            if (msg != lastPendingWarn) {
                log.warn("No se pudieron consultar las órdenes pendientes: $msg")
                lastPendingWarn = msg
            }
            return
        }
        if (orders.isNotEmpty()) {
            log.info("${orders.size} orden(es) pendiente(s)")
            for (order in orders) {
                // Checked per order so stop() can cut a long pending list short.
                if (stopped) return
                process(order)
            }
        }
    }

    // Runs on the loop thread and only decides and enqueues. Under the lock: an id with an
    // unreported status yields that status; an id in progress, or printed less than 30 s ago,
    // leaves process at once; otherwise the id is marked in progress and null means print.
    private fun process(order: PrintOrder) {
        // Si la orden ya se imprimio pero su reporte quedo pendiente, NO se re-imprime; solo se reintenta el reporte.
        val pendingStatus: Int? = synchronized(state) {
            unreported[order.id] ?: run {
                if (order.id in inProgress) return // ya se está imprimiendo, se descarta
                val ts = recent[order.id]
                // Example: order 7 printed at t=0 and redelivered at t=12000 ms is dropped; a
                // redelivery at t=31000 ms prints again.
                if (ts != null && System.currentTimeMillis() - ts < RECENT_WINDOW_MS) return // reenvío recién impreso, se descarta
                inProgress.add(order.id)
                null
            }
        }
        if (pendingStatus != null) {
            // Reintenta el REPORTE con el mismo estado; la marca se suelta solo si la API lo registro.
            if (api.updateStatus(order.id, pendingStatus)) synchronized(state) { unreported.remove(order.id) }
            return
        }

        log.info("Orden ${order.id} para '${order.namePrinter}'")

        // Encolada en la cola de SU impresora: serializa las de la misma,
        // sin bloquear las de las demas.
        try {
            // inProgress was set before enqueueing and is cleared by printAndReport, so a second
            // delivery while this order waits in the queue is dropped.
            queueFor(order.namePrinter).execute { printAndReport(order) }
        } catch (e: RejectedExecutionException) {
            // La cola ya se cerro (stop() ocurrio en el hueco): descarta la orden.
            synchronized(state) { inProgress.remove(order.id) }
        }
    }

    /**
     * Imprime la orden y reporta su resultado ([STATUS_OK] o [STATUS_ERROR]
     * con el mensaje del error).
     */
    private fun printAndReport(order: PrintOrder) {
        var status = STATUS_OK
        var error: String? = null
        try {
            // A bad base64 string throws here and is reported as an error, the same as a print
            // failure.
            print(order.namePrinter, Base64.getDecoder().decode(order.pdfB64))
            log.info("Orden ${order.id} impresa")
        } catch (e: Exception) {
            error = e.message ?: e.javaClass.simpleName
            log.warn("Orden ${order.id}: no se pudo imprimir: $error")
            status = STATUS_ERROR
        }
        // Una orden recordada no se imprime de nuevo, se haya logrado o no reportar despues.
        synchronized(state) { remember(recent, order.id, System.currentTimeMillis()) }
        val reported = api.updateStatus(order.id, status, error)
        // The unreported entry is added in the same locked block that clears inProgress, so a
        // redelivery never sees the id without either mark and prints it again.
        synchronized(state) {
            // Si la API no registro el estado, se guarda para reintentar el reporte sin re-imprimir.
            if (!reported) remember(unreported, order.id, status)
            inProgress.remove(order.id)
        }
    }

    // Creates one daemon single-thread executor per exact printer name on first use and keeps it
    // until stop().
    private fun queueFor(printer: String): ExecutorService = synchronized(state) {
        queues.getOrPut(printer) {
            Executors.newSingleThreadExecutor { r ->
                Thread(r, "buhoprinter-orden").apply { isDaemon = true }
            }
        }
    }

    // Removing first moves a re-remembered id to the newest end of the insertion-ordered map; then
    // the oldest entries are evicted. Example: at 500 entries, adding a new id makes 501 and the
    // first-inserted id is dropped.
    private fun <V> remember(map: LinkedHashMap<Long, V>, id: Long, value: V) {
        map.remove(id)
        map[id] = value
        while (map.size > MAX_REMEMBERED) map.remove(map.keys.first())
    }

    // Logs only when the message changes, but publishes a not-subscribed state on every failure.
    private fun warnRedis(e: Exception) {
        val msg = e.message ?: e.javaClass.simpleName
        if (msg != lastRedisWarn) {
            // Integer division: 5000 ms shows as 5 s.
            log.warn("Suscripción Redis: $msg (se reintenta cada ${reconnectMillis / 1000} s)")
            lastRedisWarn = msg
        }
        onState(RedisState(false, msg))
    }

    companion object {
        /**
         * Status codes sent to updateStatus for a printed or failed order.
         */
        const val STATUS_OK = 2
        const val STATUS_ERROR = 3
        private const val CONNECT_TIMEOUT_MS = 10000
        // Ventana en la que un reenvio de una orden recien impresa se descarta.
        private const val RECENT_WINDOW_MS = 30_000L
        private const val MAX_REMEMBERED = 500 // acota los mapas recordados
    }
}
